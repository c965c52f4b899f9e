/*
 * Animates one tile effect in one of three modes. Callers call update() once per frame and then
 * draw(), and update() returns true when the effect has finished. Mode 1 slides a copy of a tile
 * sideways onto its board cell and then shows lightning over it. Mode 2 moves two copies toward
 * each other and then bursts into a star ripple. Mode 3 clears the board, shakes the flagged cells
 * in place, and launches them one by one on gravity arcs until each leaves the screen. Geometry
 * and images come from GameMID.gameView.scene, and cell size comes from the static BubbleBoard
 * fields.
 */
package iec.dancingobaby;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 跳舞效果类
 * 负责处理气泡匹配时的动画效果
 */
public final class DanceEffect {
	/**
	 * The mode selector that both draw() and update() switch on; each constructor overwrites this
	 * default.
	 */
	private byte type = 1; // Surf, Line, Area
	/**
	 * In modes 1 and 2 these positions are in thousandths of a pixel, so pixel 37 is stored as
	 * 37000 and draw() divides by 1000.
	 */
	private int targetX, targetY, currentX, currentY; // 目标和当前位置坐标
	/**
	 * In modes 1 and 2 this is the 1-based tile column in tileSheet; in mode 3 it is the gravity
	 * added to each falling cell's vertical speed every frame.
	 */
	private int offset;
	/**
	 * Counts update() calls: mode 1 ends after 10, mode 2 switches to the ripple after 5, and
	 * draw() uses it to pick the drop-sprite frame.
	 */
	private int frameCount = 0; // 帧计数器
	/**
	 * Per-frame fixed-point step in modes 1 and 2; in mode 3, the bounds for random launch speeds.
	 */
	private int stepX, stepY;
	
	/**
	 * Each element is an int[7] of x, y, vx, vy, state, tile column and lift; state 0 shakes in
	 * place and state 1 flies.
	 */
	private Vector objects; // 气泡对象列表（含脱落效果）
	/**
	 * Stays null until mode 2 finishes its movement phase.
	 */
	private Particle ripple; // 涟漪粒子效果
	
	/**
	 * 构造函数（冲浪和线型效果）
	 * @param type 元素图块编号（从1开始）
	 * @param row 行索引
	 * @param col 列索引
	 * @param prevX 起始X坐标
	 * @param prevY 起始Y坐标
	 * @param mode 效果类型 (1: 冲浪, 2: 线式)
	 */
	public DanceEffect(int type, int row, int col, int prevX, int prevY, byte mode) {
		// 图块编号
		this.offset = type;
		this.type = mode;
		// 计算目标位置
		this.targetX = (GameMID.gameView.scene.boardX + col * GameMID.gameView.scene.tileW + (GameMID.gameView.scene.tileW - BubbleBoard.cellWidth) / 2) * 1000;
		// The cell origin is offset by half the spare space between tile and cell, so with tileW
		// 30 and cellWidth 24 the tile is inset by 3 pixels.
		this.targetY = (GameMID.gameView.scene.boardY + row * GameMID.gameView.scene.tileH + (GameMID.gameView.scene.tileH - BubbleBoard.cellHeight) / 2) * 1000;
		// The start position uses the same thousandths scale so that integer steps keep sub-pixel
		// precision.
		this.currentX = prevX * 1000;
		this.currentY = prevY * 1000;
		// Mode 1 covers the x distance in four steps (80000 away gives a step of 20000). Mode 2
		// moves both ends a tenth of the gap per frame for five frames, so they meet near the
		// midpoint.
		switch (mode) {
			case 1:
				this.stepX = (this.targetX - this.currentX) / 4;
				this.stepY = 0;
				break;
			case 2:
				this.stepX = (this.targetX - this.currentX) / 10;
				this.stepY = (this.targetY - this.currentY) / 10;
				break;
			default:
				break;
		}
	}

	/**
	 * 构造函数（面型效果）
	 * @param map 地图数据 (正值标记受影响的单元格)
	 */
	public DanceEffect(int[][] map) {
		// Area mode keeps a list of cells instead of a single moving pair.
		this.type = 3;
		this.objects = new Vector();
		// 计算初始位置
		int baseX = GameMID.gameView.scene.boardX;
		int baseY = GameMID.gameView.scene.boardY;
		int tileW = GameMID.gameView.scene.tileW;
		int tileH = GameMID.gameView.scene.tileH;
		// Halving centres the cell inside its tile, as the other constructor does.
		int offsetX = (GameMID.gameView.scene.tileW - BubbleBoard.cellWidth) >> 1;
		int offsetY = (GameMID.gameView.scene.tileH - BubbleBoard.cellHeight) >> 1;
		
		// 遍历地图寻找需要消除的气泡
		for (int r = 0; r < map.length; r++) {
			for (int c = 0; c < map[r].length; c++) {
				// Only positive entries become objects. For example, 103 gives 103 % 100 - 1 = 2,
				// the third tile column. The other fields start at 0, so every object begins in
				// the shaking state.
				if (map[r][c] > 0) { // 找到需要消除的气泡
					// 创建对象数组: [x, y, vx, vy, state, colorIndex, yOffset]
					int[] obj = new int[7];
					obj[0] = baseX + c * tileW + offsetX; // X坐标
					obj[1] = baseY + r * tileH + offsetY; // Y坐标
					// 颜色索引
					obj[5] = (map[r][c]%100) - 1;
					objects.addElement(obj);
				}
			}
		}
		
		// 准备游戏板状态
		GameMID.gameView.scene.clearGrid();
		
		// 初始化物理参数
		this.stepX = BubbleBoard.cellWidth >> 1;
		// Half the cell size bounds the random launch speeds. A gravity of -2 first slows the
		// upward lift stored in obj[6] and then turns it into a fall.
		this.stepY = BubbleBoard.cellHeight >> 1;
		this.offset = -2;
		
		// Logs how many cells were collected.
		System.out.println("有多少个跳舞的对象:" + objects.size());
	}

	/**
	 * 绘制效果
	 * @param g 图形上下文
	 */
	public final void draw(Graphics g) {
		switch (this.type) {
			case 1:// surf
				// 绘制冲浪效果：从当前位置滑到目标位置
				if (this.currentX != this.targetX) {
					int srcX = this.currentX / 1000;
					int srcY = this.currentY / 1000;
					g.setClip(srcX, srcY, BubbleBoard.cellWidth, BubbleBoard.cellHeight);
					g.drawImage(GameMID.gameView.scene.tileSheet, srcX - (this.offset - 1) * BubbleBoard.cellWidth, srcY, 0);
					int destX = this.targetX / 1000;
					int destY = this.targetY / 1000;
					g.setClip(destX, destY, BubbleBoard.cellWidth, BubbleBoard.cellHeight);
					g.drawImage(GameMID.gameView.scene.tileSheet, destX - (this.offset - 1) * BubbleBoard.cellWidth, destY, 0);
				}else{//动画到达目的地，开始闪电效果
					int destX = this.targetX / 1000;
					int destY = this.targetY / 1000;
					// The clip is widened first because the lightning images are larger than a
					// cell.
					GameView.clipToScreen(g);
					// The bottom edge of lightning1 sits at the cell centre, while lightning2 is
					// centred on the cell.
					g.drawImage(GameMID.gameView.scene.lightning1, destX + (BubbleBoard.cellWidth >> 1) - (GameMID.gameView.scene.lightning1.getWidth() >> 1), destY + (BubbleBoard.cellHeight >> 1) - GameMID.gameView.scene.lightning1.getHeight(), 0);
					g.drawImage(GameMID.gameView.scene.lightning2, destX + ((BubbleBoard.cellWidth - GameMID.gameView.scene.lightning2.getWidth()) >> 1), destY + ((BubbleBoard.cellHeight - GameMID.gameView.scene.lightning2.getHeight()) >> 1), 0);
				}
				
				break;
			case 2:// line
				// Before the ripple exists, the two converging tile copies are drawn the same way
				// as in mode 1.
				if(this.ripple==null){
					// 绘制直线投掷效果
					int srcX = this.currentX / 1000;
					int srcY = this.currentY / 1000;
					g.setClip(srcX, srcY, BubbleBoard.cellWidth, BubbleBoard.cellHeight);
					g.drawImage(GameMID.gameView.scene.tileSheet, srcX - (this.offset - 1) * BubbleBoard.cellWidth, srcY, 0);
					int destX = this.targetX / 1000;
					int destY = this.targetY / 1000;
					g.setClip(destX, destY, BubbleBoard.cellWidth, BubbleBoard.cellHeight);
					g.drawImage(GameMID.gameView.scene.tileSheet, destX - (this.offset - 1) * BubbleBoard.cellWidth, destY, 0);
				}else{
					// 绘制涟漪粒子（星星图为4帧竖排）
					int sw = GameMID.gameView.scene.starImage.getWidth();
					// The star sheet holds four frames stacked vertically; frame n is shown by
					// raising the image n frame-heights, and frames beyond 3 repeat the last one.
					int sh = GameMID.gameView.scene.starImage.getHeight() / 4;
					for(int i=0;i<this.ripple.xs.length;i++){
						g.setClip(this.ripple.xs[i], this.ripple.ys[i], sw, sh);
						if(this.ripple.frame<4){
							g.drawImage(GameMID.gameView.scene.starImage, this.ripple.xs[i], this.ripple.ys[i] - this.ripple.frame * sh, 0);
						}else{
							g.drawImage(GameMID.gameView.scene.starImage, this.ripple.xs[i], this.ripple.ys[i] - sh * 3, 0);
						}
					}
					int dw = GameMID.gameView.scene.dropSprite.getWidth();
					// The drop sprite holds two stacked frames: the upper one before frameCount
					// reaches 7 and the lower one after.
					int dh = GameMID.gameView.scene.dropSprite.getHeight()>>1;
					int dx = this.currentX / 1000;
					int dy = this.currentY / 1000;
					g.setClip(dx, dy, dw, dh);
					if(this.frameCount<7){
						g.drawImage(GameMID.gameView.scene.dropSprite, dx, dy, 0);
					}else{
						g.drawImage(GameMID.gameView.scene.dropSprite, dx, dy-dh, 0);
					}
				}
				break;
			case 3:// area
				// 绘制掉落的气泡效果
				for (int i = 0; i < objects.size(); i++) {
					int[] obj = (int[])objects.elementAt(i);
					if (obj[4] == 0) {
						int x = obj[0] + obj[2];
						int y = obj[1] + obj[3];
						g.setClip(x, y, BubbleBoard.cellWidth, BubbleBoard.cellHeight);
						g.drawImage(GameMID.gameView.scene.tileSheet, x - obj[5] * BubbleBoard.cellWidth, y, 0);
					}else{
						int x = obj[0];
						int y = obj[1]-obj[6];
						g.setClip(x, y, BubbleBoard.cellWidth, BubbleBoard.cellHeight);
						g.drawImage(GameMID.gameView.scene.tileSheet, x - obj[5] * BubbleBoard.cellWidth, y, 0);
					}
				}
				break;
		}		
	}

	/**
	 * 更新效果
	 * 更新动画状态
	 * @return 动画是否结束
	 */
	public final boolean update() {
		switch (this.type) {
			case 1:// surf
				// Returns true on the 11th call; moving takes four frames, so the remaining frames
				// show the lightning.
				this.frameCount++;
				if (this.frameCount > 10)
					return true;
				// 更新位置（冲浪效果）
				if (this.currentX != this.targetX) {
					this.currentX += this.stepX;
					// After stepping, the position snaps to the target once it is within one step
					// on either side, so it cannot overshoot or stop on an integer remainder.
					if (this.stepX > 0) {
						if (this.targetX - this.currentX < this.stepX && this.targetX - this.currentX > -this.stepX) {
							this.currentX = this.targetX;
						}
					}else{
						if (this.targetX - this.currentX > this.stepX && this.targetX - this.currentX < -this.stepX) {
							this.currentX = this.targetX;
						}
					}
				}
				break;
			case 2:// line
				// Frames 1 to 5 move both ends. Frame 6 creates the ripple at the centre of the
				// current cell. Each later frame advances the ripple and moves its particles, and
				// the effect ends once the ripple frame passes 5.
				this.frameCount++;
				if (this.frameCount > 5) {
					if(this.ripple==null){//溅开一个涟漪
						this.ripple = new Particle(this,this.currentX / 1000 + BubbleBoard.cellWidth / 2,this.currentY / 1000 + BubbleBoard.cellHeight / 2,10);
					}else{//扩散涟漪
						this.ripple.frame++;
						if(this.ripple.frame>5)return true;
						for(int i=0;i<this.ripple.xs.length;i++){
							this.ripple.xs[i] += this.ripple.vx[i];
							this.ripple.ys[i] += this.ripple.vy[i];
						}
					}
				}else {
					// 两端相向直线移动
					this.currentX += this.stepX;
					this.currentY += this.stepY;
					this.targetX -= this.stepX;
					this.targetY -= this.stepY;
				}
				break;
			case 3:// area
				// 气泡掉落效果
				if (this.objects.size() == 0) {
					return true;
				}
				this.frameCount++;
				// 随机掉落效果
				Random rand = GameView.logic.getRandom();
				for (int i = 0; i < this.objects.size(); i++) {
					int[] obj = (int[])this.objects.elementAt(i);
					if (obj[4] == 0) {
						// 初始状态 - 随机抖动
						obj[2] = 2 - rand.nextInt(5);
						obj[3] = 2 - rand.nextInt(5);
					} else {
						// 更新位置和速度
						obj[0] += obj[2];
						// The lift grows by the current speed plus half the gravity, and the speed
						// then takes the full gravity. With speed 8 the lift gains 7, then 5, 3, 1
						// and so on before it falls.
						obj[6] += obj[3] + (this.offset/2);
						obj[3] += this.offset;
						// 检查是否超出屏幕
						if (obj[0] + BubbleBoard.cellWidth < 0 || obj[0] > ScreenSize.screenWidth || obj[1]-obj[6] + BubbleBoard.cellHeight < 0 || obj[1]-obj[6] > ScreenSize.screenHeight) {
							this.objects.removeElementAt(i);
							i--;
							if (this.objects.size() == 0) {
								return true;
							}
						}
					}
				}
				
				// 随机选择一个气泡开始掉落（制造依次掉落效果）
				if (this.objects.size() > 0) {
					// Each frame one random cell is picked, and it is launched only if it is still
					// shaking, so cells leave at uneven times. With cellWidth 24, vx falls in 6
					// down to -5; with cellHeight 24, the upward speed is 6 to 17.
					int idx = rand.nextInt(this.objects.size());
					int[] obj = (int[])this.objects.elementAt(idx);
					if (obj[4] == 0) {
						obj[2] = (this.stepX / 2) - rand.nextInt(this.stepX);
						obj[3] = (BubbleBoard.cellHeight >> 2) + rand.nextInt(this.stepY);
						obj[4] = 1;
					}
				}
				break;
		}
		// False means the effect is still running.
		return false;
	}
}
