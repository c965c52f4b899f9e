/*
 * Stage selection screen: reads the unlocked-stage records, lays the stages out as pages of a rows
 * × cols grid, moves the selected cell and page on key presses, and starts a BubbleBoard for the
 * chosen stage. The constructor runs layout, which fills cells from the records, before
 * loadImages. handleKey changes selRow, selCol, pageIndex and scrollOffset, and saveLevels writes
 * progress back to the same record store.
 */
package iec.dancingobaby;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 关卡选择类
 */
public final class StageSelectMenu {
	// 关卡背景图像资源
	Image background;
	// 关卡图标图片（上下两帧）
	Image iconImage;
	int iconWidth;
	int iconHalfHeight;
	// 星星图片（上下两帧）
	Image starImage;
	int starWidth;
	// 星的图片的1/2高度
	private int starHalfHeight;
	// 数字图片
	Image numberImage;
	int digitWidth;
	int numberHeight;
	// 选中时的样式表
	Image selectImage;
	// 共总关卡数
	byte totalStages = 18;
	// 已开启的关卡数
	int levelCount = 1;
	// 存放当前记录的数据
	Vector levels;
	// 每页的列数目
	byte cols = GameConfig.stageCols;
	// 每页的行数目
	byte rows = GameConfig.stageRows;
	// 每行每列的关卡显示状态
	String[][] cells;
	// 当前选中关卡标签在关卡分布中对应的行数
	int selRow = 0;
	// 当前选中关卡标签在关卡分布中对应的列数
	int selCol = 0;
	// 当前页数
	int pageIndex = 0;
	// 翻页时的偏移量
	int scrollOffset = 0;
	// 两个主要参数：四边预留的距离和每格的尺寸
	int marginX;
	/**
	 * Pixel sizes computed by layout from the screen size.
	 */
	int marginY;
	int cellWidth;
	int cellHeight;

	ScoreStore levelStore;

	/**
	 * 为关卡数据分页.创建分页开关控制及关卡显示控制
	 */

	public StageSelectMenu() {
		// 计算各个参数
		layout();
		// 载入选关所用图片
		loadImages();
	}

	/**
	 * 计算各个参数
	 */
	private void layout() {
		// 按240宽度的屏幕等比例缩放
		int cntDiv = 100000;
		// The scale factor is in units of 1/100000 so integer math keeps precision. A 240 px wide
		// screen gives 100000, so marginX is 15 and marginY is 60; with a 320 px height, each cell
		// is (240-30)/3 = 70 wide and (320-120)/3 = 66 high.
		int marginFactor = (ScreenSize.screenWidth * cntDiv) / 240;
		marginX = 15 * marginFactor / cntDiv;
		marginY = GameConfig.stageMarginY * marginFactor / cntDiv;
		cellWidth = (ScreenSize.screenWidth - marginX * 2) / cols;
		cellHeight = (ScreenSize.screenHeight - marginY * 2) / rows;

		// 读取记录
		this.levels = this.loadLevels();
		// levelCount is the number of stored records, one record per opened stage.
		levelCount = levels.size();

		// 计算有多少个页
		int maxPage = totalStages / (rows * cols);
		// Rounds up: 18 stages in 9-cell pages give 2 pages.
		if ((totalStages % (rows * cols)) > 0) {
			maxPage++;
		}
		// 使用二维数组标记分页中的每个单元信息：已开启的关卡标上关卡号，
		// 未开启的关卡标上“n”，不存在的关卡标上“w”
		this.cells = new String[maxPage * rows][cols];
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < cells[i].length; j++) {
				int stage;

				// cells stacks the pages vertically. Row i belongs to page i / rows and stage =
				// i*cols + j + 1, so row 3, column 0 is stage 10, the first stage of page 1. With
				// 18 stages on 2 full pages, no cell gets "w".
				if ((stage = i * cols + j + 1) <= levelCount) {
					/**
					 * 表示该关卡可以点击
					 */
					cells[i][j] = String.valueOf(stage);
					// 初始化选择位置
					if (stage == levelCount) {
						// 当前页数
						this.pageIndex = (levelCount - 1) / (rows * cols);
						// The selection starts on the highest opened stage: a levelCount of 4
						// gives row 1, column 0, on page 0.
						this.selRow = i;
						this.selCol = j;
					}
				} else if (stage > totalStages) {
					cells[i][j] = "w";

				} else {
					// 表示该关卡不可点击
					cells[i][j] = "n";

				}
			}
		}
		System.out.println("开到的关卡是:" + levelCount);
	}

	// 绘制星星:x:绘制的x坐标;y:绘制的y坐标;filled:是否绘制上半部分(已获得的星);left,width:页面的左边和宽度
	public final void drawStar(Graphics g, int x, int y, boolean filled,
			int left, int width) {
		// 防止超出两端
		if (x < left) {
			// Narrows the clip so the part of the star outside [left, left+width] is not drawn: x
			// = left - 5 gives a clip starting at left that is starWidth - 5 wide.
			g.setClip(left, y, starWidth - (left - x), starHalfHeight);
		} else if (x + starWidth> left + width) {
			g.setClip(x, y, starWidth - ((x + starWidth) - left - width),
					starHalfHeight);
		} else {
			g.setClip(x, y, starWidth, starHalfHeight);
		}
		// 为真时显示图片的上半部分
		if (filled) {
			g.drawImage(starImage, x, y, 0);

		} else {// 否则显示图片的下半部分
			// The clip stays at y, so shifting the image up by half its height shows its lower
			// frame in the clipped area.
			y -= starHalfHeight;
			g.drawImage(starImage, x, y, 0);
		}

	}

	/**
	 * 处理功能按键
	 */
	final void handleKey(int keyCode) {
		switch (keyCode) {
		case -5:// 确认
		case Canvas.KEY_NUM5:// 确认
			// Locked ("n") and empty ("w") cells ignore the confirm key.
			if (cells[selRow][selCol].equals("n")) {
				// 一个不可点击的关卡
				return;
			} else if (cells[selRow][selCol].equals("w")) {
				// 不存在的关卡
				return;
			}

			GameView.logic.slideState = 1;

			int selLevel = Integer.parseInt(cells[selRow][selCol]);
			GameMID.gameView.subState = 2;

			// The new board gets this menu and the chosen stage number, and becomes the view's
			// scene.
			GameMID.gameView.scene = new BubbleBoard(this, selLevel);

			GameMID.gameView.state = 12;
			break;

		case -3:
		case Canvas.KEY_NUM4:
			// Horizontal moves and page turns are ignored while scrollOffset is non-zero.
			if (scrollOffset != 0) {
				return;
			}

			this.selCol--;
			// Stepping left off column 0 turns to the previous page, which resets the selection to
			// that page's top-left cell.
			if (this.selCol < 0) {
				// 翻到上一页
				handleKey(Canvas.KEY_NUM1);
				return;
			}

			break;
		case -4:
		case Canvas.KEY_NUM6:
			if (scrollOffset != 0) {
				return;
			}

			this.selCol++;
			// Stepping past the last column, or past the last stage, turns to the next page.
			if ((selRow * cols + this.selCol + 1 > totalStages)
					|| (this.selCol > cells[selRow].length - 1)) {
				// 翻到下一页
				this.handleKey(Canvas.KEY_NUM3);
				return;
			}

			break;
		case -1:
		case Canvas.KEY_NUM2:// 向上
			this.selRow--;
			// Moving up from a page's top row wraps to its bottom row, then climbs past any "w"
			// cells.
			if (this.selRow < (this.pageIndex * this.rows)) {
				// 最上边修正成最下边的位置
				this.selRow = this.selRow + this.rows;
				while (this.cells[selRow][selCol].equals("w")) {
					this.selRow--;
				}

				return;
			}

			break;
		case -2:
		case Canvas.KEY_NUM8:// 向下
			// Moving down onto a "w" cell or past the page's bottom row wraps to the page's top
			// row; the && order means cells is only indexed while the row is still on the page.
			this.selRow++;
			// 当前选择的item超过可显示的范围
			if (((this.selRow < (this.pageIndex + 1) * this.rows))
					&& (cells[selRow][selCol].equals("w"))) {
				this.selRow = this.pageIndex * this.rows;
				return;
			} else if (this.selRow >= (this.pageIndex + 1) * this.rows) {
				// 最下边修正成最上边的位置
				this.selRow = this.pageIndex * this.rows;

				return;
			}

			break;

		case Canvas.KEY_POUND:
		case Canvas.KEY_NUM3:// 左移
			if (scrollOffset != 0) {
				return;
			}
			int maxPage = totalStages / (cols * rows);
			if ((totalStages % (cols * rows)) > 0) {
				maxPage++;
			}

			this.pageIndex++;
			// Paging past the last page wraps to page 0, and the previous-page key wraps page 0 to
			// the last page.
			if (this.pageIndex > maxPage - 1) {
				this.pageIndex = 0;
			}

			// Starts a slide of (240 - 30) + 10 = 220 px, negative for the next page; the
			// previous-page key uses +220.
			this.scrollOffset = -(ScreenSize.screenWidth - 30)
					- GameConfig.stepOffset;
			this.selRow = this.pageIndex * this.rows;
			this.selCol = 0;
			break;
		case Canvas.KEY_STAR:
		case Canvas.KEY_NUM1:// 右移
			if (scrollOffset != 0) {
				return;
			}
			maxPage = totalStages / (cols * rows);
			if ((totalStages % (cols * rows)) > 0) {
				maxPage++;
			}

			pageIndex--;
			if (pageIndex < 0) {
				pageIndex = maxPage - 1;
			}

			this.scrollOffset = (ScreenSize.screenWidth - 30) + GameConfig.stepOffset;
			this.selRow = this.pageIndex * this.rows;
			this.selCol = 0;
			break;
		case -7:// 软键2
			this.handleKey(Canvas.KEY_NUM3);
			return;

		case -6:// 软键1
			// Sets both the view state and the logic state to 0; the selection and page are left
			// unchanged.
			GameMID.gameView.state = 0;
			GameView.logic.state = 0;
			return;
		}
	}

	// 载入背景图像和道具图像
	private void loadImages()
	{
		System.out.println("关卡菜单加载++");
		// 1.数字图片
		numberImage = ResourceUtil.loadImage("/stage_num.png");
		// 数字图像的每个数字宽度
		digitWidth = numberImage.getWidth() / 10;
		// 数字图像的每个数字高度
		numberHeight = numberImage.getHeight();
		// 读关卡图标
		iconImage = ResourceUtil.loadImage("/stage_icon.png");
		iconWidth = iconImage.getWidth();
		// The icon and star images hold two frames stacked vertically, so half the height is one
		// frame; the digit image is split into ten equal columns.
		iconHalfHeight = iconImage.getHeight() / 2;

		// 读取星星Logo
		starImage = ResourceUtil.loadImage("/stage_star.png");
		starWidth = starImage.getWidth();
		starHalfHeight = starImage.getHeight() / 2;
		// 如果背景图片还未加载
		if (GameView.logic.background == null) {
			GameView.logic.loadResources(3);
		}
		// The background is shared with the game logic, which loads it first through
		// loadResources(3) when it is still null.
		background = GameView.logic.background;

		selectImage = ResourceUtil.loadImage("/stage_select.png");
	}

	// 响应命令
	final void handleCommand(int command) {
		switch (command) {
		// Command 10 reloads this menu's images; 20 and 30 call the logic's loadResources with
		// different arguments.
		case 10:
			loadImages();
			return;
		case 20:
			GameView.logic.loadResources(4);
			return;
		case 30:
			GameView.logic.loadResources(9);
			return;
		}
	}

	/**
	 * 读取已开启关卡的记录
	 * 
	 * @return Vector
	 */
	private Vector loadLevels() {
		// 读取分数记录
		levelStore = new ScoreStore();
		Vector result = new Vector();

		try {
			// Each stored record becomes one int[2] entry. With no records, one zeroed entry is
			// written as record 1, so the first stage is always open.
			if (levelStore.hasRecords(GameConfig.recordName)) {
				int[][] scores = levelStore.loadAll(GameConfig.recordName,
						2);
				for (int i = 0; i < scores.length; i++) {
					result.addElement(scores[i]);
					System.out.println("有数据." + "数据是第" + i + "个:" + scores[i][0]
							+ ":得分:" + scores[i][1]);
				}
			} else {
				// 如果无数据需特殊处理
				this.levelCount = 1;
				result.addElement(new int[2]);
				// 保存在第一关
				levelStore.saveAll(GameConfig.recordName, result);
				System.out.println("没有数据!!!" + result.size());
			}
			// 关闭文件保存
			levelStore.closeStore();
			// The store is closed and dropped after reading; saveLevels creates a new one when
			// needed.
			levelStore = null;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 保存关卡数据
	 */
	public final void saveLevels(Vector levels) {
		if (levelStore == null) {
			levelStore = new ScoreStore();
		}
		// levels holds pairs: an Integer record id at each even index, followed by its int[]
		// values. For example, [3, {a, b}] rewrites record 3, and an unpaired last element is
		// ignored.
		for (int i = 0; i < levels.size() / 2; i++) {
			int level = ((Integer) (levels.elementAt(i << 1))).intValue();
			int[] elements = (int[]) levels.elementAt((i << 1) + 1);
			levelStore.saveScore(GameConfig.recordName, level, elements);
		}
		// 关闭文件保存
		levelStore.closeStore();
		levelStore = null;
	}

}
