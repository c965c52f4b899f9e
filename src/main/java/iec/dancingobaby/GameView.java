/*
 * Runs the game's full-screen canvas and its own loop thread at about 20 frames per second. Each
 * frame it shows a rotate notice while the canvas height equals ScreenSize.screenWidth. Otherwise
 * it updates the current state (0 is the static MenuScreen logic, 1 is the BubbleBoard scene),
 * clears the screen, paints that state and flushes. States 12 and 13 form a loading screen:
 * subState 2 loads the game images in groups spread over frames while letters hop, and subState 1
 * returns to the menu. keyPressed routes keys by state, and hideNotify and showNotify pause and
 * restore the scene phase and music.
 */
package iec.dancingobaby;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 游戏视图类
 * 负责显示游戏界面和处理用户输入
 * 继承GameCanvas，支持双缓冲绘图
 */
public final class GameView extends GameCanvas implements Runnable {
    // 游戏状态
    byte state; // 当前游戏状态
    
    // 游戏场景
    BubbleBoard scene; // 气泡游戏主场景
    
    // 菜单逻辑
    static MenuScreen logic; // 游戏菜单逻辑
    
    // 屏幕尺寸
    private int screenWidth; // 屏幕宽度
    /**
     * Both sizes are read once after entering full-screen mode and are used to clear the whole
     * canvas each frame.
     */
    private int screenHeight; // 屏幕高度
    
    // 帧率控制
    private long frameStartTime; // 当前帧开始时间
    /**
     * Used together with frameStartTime to pad each frame to 50 ms.
     */
    private long frameEndTime; // 当前帧结束时间
    
    // 横屏提示显示中标志
    private boolean landscapeNotice = false;
    
    // 图片资源
    Image backImage; // 游戏背景图片
    private Image loadingImage; // 加载图片
    
    // 子状态
    byte subState = 0; // 子状态
    
    // 状态计时器
    private int stateTimer = 0; // 状态计时器
    private int subTimer = 0; // 子状态计时器
    
    // 加载动画变量
    private int bounceOffsetA; // 加载动画A偏移量
    /**
     * Two letters of the loading word hop at once: A leads and B follows, each with its own height
     * above the baseline and its own vertical speed.
     */
    private int bounceOffsetB; // 加载动画B偏移量
    private int bounceSpeedA; // 加载动画A速度
    private int bounceSpeedB; // 加载动画B速度
    private byte bounceIndexA; // 加载动画A索引
    private byte bounceIndexB; // 加载动画B索引
    
    /**
     * 游戏视图构造函数
     */
    protected GameView(boolean isFullScreen) {
        // Passing false keeps key events flowing to keyPressed as well as to getKeyStates.
        super(false);
        
        // 设置全屏模式
        setFullScreenMode(true);
        
        // 获取屏幕尺寸
        screenWidth = getWidth();
        screenHeight = getHeight();
        
        // 加载图片资源
        loadImages();
        
        // 创建游戏逻辑实例
        logic = new MenuScreen(this);
        
        // 设置初始状态
        state = 0; // 状态为0表示菜单界面
        // State 0 makes the loop update and paint the menu from the first frame.
        logic.state = 21; // 菜单状态为21（初始状态）
        
        // 启动游戏主循环线程
        Thread t = new Thread(this);
        // run() never returns, so this thread drives all updating and painting.
        t.start();
    }
    
    /**
     * 游戏运行
     * 主循环线程
     */
    public final void run() {
        Graphics g = getGraphics();
        // Polled once per frame and passed to the menu update.
        int keyStates=0;
        // 游戏主循环
        while(true) {
            // 记录帧开始时间，用于帧率控制
            this.frameStartTime = System.currentTimeMillis();
            
            // 检查是否为横屏
            if (getHeight() == ScreenSize.screenWidth) {
                // 获取图形对象并设置裁剪区域
                g = getGraphics();
                // While rotated, the frame shows only a centred three-line notice on black.
                g.setClip(0, 0, getWidth(), getHeight());
                int width = getWidth();
                int height = getHeight();
                
                // 绘制黑色背景
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                g.setFont(GameConfig.font);
                g.setColor(0xffffff);
                
                // 绘制不支持横屏的提示
                String info1 = "This game doesn\u2019t support ";
                String info2 = "horizontal screen mode,please ";
                String info3 = "change to vertical screen mode.";
                
                int x = (width - GameConfig.font.stringWidth(info1)) / 2;
                // The block is centred as if it were six font heights tall, with lines two heights
                // apart; the third line reuses the second line's x.
                int y = (height - GameConfig.font.getHeight() * 6) / 2;
                g.drawString(info1, x, y, 0);
                int x2 = (width - GameConfig.font.stringWidth(info2)) / 2;
                int y2 = y + (GameConfig.font.getHeight() << 1);
                g.drawString(info2, x2, y2, 0);
                g.drawString(info3, x2, y2 + (GameConfig.font.getHeight() << 1), 0);
                
                // 刷新图形缓冲区
                flushGraphics();
                
                // 标记横屏提示已显示
                landscapeNotice = true;
                
                // 延时等待
                try {
                    // The fixed 50 ms sleep and continue skip the normal frame timing and all
                    // state logic.
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            } else {
                // 恢复正常显示
                if (landscapeNotice) {
                    // Fetches the graphics again on the first upright frame after the notice.
                    g = getGraphics();
                    landscapeNotice = false;
                }
                
                // 获取键盘状态
                keyStates = getKeyStates();

                // 按状态处理游戏逻辑
                if (this.state == 1) {
                    // 游戏中状态
                    this.scene.update();
                } else if (this.state == 10) {
                    // 状态10不在此处更新
                } else if (this.state == 0) {
                    // 主菜单状态
                    logic.update(keyStates);
                }
                
                // 重置裁剪区域
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                
                // 绘制背景
                g.setColor(0);
                // Every frame starts from a black screen.
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);

                // 按状态绘制界面
                switch(this.state) {
                    // The menu paints its background and then the menu on top.
                    case 0:
                        // 主菜单界面
                        logic.paintBackground(g);
                        logic.paintMenu(g);
                        break;
                    case 1:
                        // 游戏中界面
                        if(scene!=null) {
                            scene.paint(g);
                        }
                        break;
                    // Both loading states share the same drawing; only the timer that advances
                    // differs.
                    case 12:
                    case 13:
                        // 加载界面
                        // 处理子状态
                        switch(this.subState) {
                            // On the first frame the scene is dropped; later frames pass the timer
                            // to the stage selector.
                            case 1:
                                // 返回菜单
                                if(this.stateTimer == 0) {
                                    scene = null;
                                }else {
                                    logic.stageSelect.handleCommand(this.stateTimer);
                                }
                                break;
                            // Frame 0 frees menu and stage-select resources. Afterwards, each
                            // frame whose timer is 2, 5, 8 and so on up to 39 loads one image
                            // group, which spreads the loading across frames.
                            case 2:
                                // 进入游戏
                                if(this.stateTimer == 0) {
                                    logic.releaseResources(4);
                                    logic.releaseResources(9);
                                    System.out.println("清空barrier的res");
                                    logic.stageSelect.iconImage = null;
                                    logic.stageSelect.numberImage = null;
                                    logic.stageSelect.starImage = null;
                                    logic.stageSelect.selectImage = null;
                                }else {
                                    // 分步加载游戏场景资源
                                    switch(this.stateTimer) {
                                        case 2:
                                            scene.backdrop = GameMID.gameView.backImage;
                                            scene.footer = ResourceUtil.loadImage("/leftback.png");
                                            scene.corner = ResourceUtil.loadImage("/rightback.png");
                                            break;
                                        case 5:
                                            scene.boardFrame = ResourceUtil.loadImage("/blackboard.png");
                                            break;
                                        case 8:
                                            scene.tileSheet = ResourceUtil.loadImage("/element.png");
                                            // The tile sheet is one row of tileKinds cells, so a
                                            // sheet 240 wide with 10 kinds gives 24-pixel cells.
                                            // DanceEffect and the board rely on these statics.
                                            BubbleBoard.cellWidth = scene.tileSheet.getWidth() / scene.tileKinds;
                                            BubbleBoard.cellHeight = scene.tileSheet.getHeight();
                                            break;
                                        case 11:
                                            scene.dropSprite = ResourceUtil.loadImage("/elementfunc.png");
                                            break;
                                        case 14:
                                            scene.comboLeft = ResourceUtil.loadImage("/combo.png");
                                            scene.comboMiddle = ResourceUtil.loadImage("/combox.png");
                                            scene.comboDigits = ResourceUtil.loadImage("/combo_num.png");
                                            // The combo digit strip holds 10 equal glyphs.
                                            scene.comboDigitWidth = scene.comboDigits.getWidth() / 10;
                                            scene.comboDigitHeight = scene.comboDigits.getHeight();
                                            break;
                                        case 17:
                                            scene.popupFont = ResourceUtil.loadImage("/score_num.png");
                                            scene.minusFont = ResourceUtil.loadImage("/score_num_red.png");
                                            // The score font strip holds 13 equal glyphs.
                                            scene.popupCharWidth = scene.popupFont.getWidth() / 13;
                                            scene.popupCharHeight = scene.popupFont.getHeight();
                                            break;
                                        case 21:
                                            scene.scoreLabels = ResourceUtil.loadImage("/score_word.png");
                                            scene.resultStars = ResourceUtil.loadImage("/score_star.png");
                                            break;
                                        case 24:
                                            scene.cursorSprite = ResourceUtil.loadImage("/select.png");
                                            // Also asks the menu logic to load its resource group
                                            // 5 here.
                                            logic.loadResources(5);
                                            break;
                                        case 27:
                                            scene.listSprite = ResourceUtil.loadImage("/stop_menu.png");
                                            scene.cursorArrow = ResourceUtil.loadImage("/stop_item.png");
                                            break;
                                        case 30:
                                            scene.bombSprite = ResourceUtil.loadImage("/bomb.png");
                                            scene.flashSprite = ResourceUtil.loadImage("/bombeffect.png");
                                            break;
                                        case 33:
                                            scene.readySign = ResourceUtil.loadImage("/readygo.png");
                                            scene.levelBanner = ResourceUtil.loadImage("/level.png");
                                            scene.levelDigits = ResourceUtil.loadImage("/levelnum.png");
                                            break;
                                        case 36:
                                            scene.levelUpSign = ResourceUtil.loadImage("/level_up.png");
                                            scene.starImage = ResourceUtil.loadImage("/star.png");
                                            break;
                                        case 39:
                                            scene.lightning1 = ResourceUtil.loadImage("/lightning1.png");
                                            scene.lightning2 = ResourceUtil.loadImage("/lightning2.png");
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                        }
                        // 更新计时器
                        if(this.state == 12) {
                            // 加载中状态，增加状态计时器
                            this.stateTimer++;
                        }else {
                            // 动画播放状态，增加子计时器
                            this.subTimer++;
                            // In state 13, the sixth frame switches to the target: back to the
                            // menu or into play.
                            if(this.subTimer > 5) {
                                // 计时器到达阈值，切换状态
                                switch(this.subState) {
                                    case 1:
                                        // 返回主菜单
                                        this.state = 0;
                                        // The menu resumes in its state 7.
                                        logic.state = 7; // 菜单状态为7
                                        break;
                                    case 2:
                                        // 进入游戏
                                        this.state = 1;
                                        // Music starts as play begins.
                                        logic.playMusic(true);
                                        break;
                                }
                                // 重置计时器
                                this.subTimer = 0;
                                // Clearing both timers makes the next load start again at frame 0.
                                this.stateTimer = 0;
                            }
                        }
                        // 处理动画
                        if(this.backImage!=null) {
                            // 绘制背景图
                            g.drawImage(this.backImage, 0, 0, 0);
                            // 计算加载动画位置
                            int x = (ScreenSize.screenWidth - this.loadingImage.getWidth()) >> 1;
                            // The word sits centred horizontally, two fifths of the way down the
                            // screen.
                            int y = (ScreenSize.screenHeight << 1) / 5;
                            int height = this.loadingImage.getHeight();
                            // The image holds 10 letters of equal width.
                            int width = this.loadingImage.getWidth()/10;
                            // With height 32, gravity is -8 and the start speed is 16, giving
                            // heights of 12, 16, 12 and then 0, so a hop lasts four frames.
                            byte gravity = (byte)(-height/4);
                            // On frame 0, A starts on the first letter and B on none (-1), and the
                            // word is drawn flat.
                            if(this.stateTimer == 0) {
                                // 初始化状态，重置动画
                                this.bounceSpeedA = this.bounceSpeedB = height / 2;
                                this.bounceOffsetA = this.bounceOffsetB = 0;
                                this.bounceIndexA = 0;
                                this.bounceIndexB = -1;
                                g.drawImage(this.loadingImage, x, y, 0);
                            }else {
                                // 绘制加载动画
                                for(int i = 0; i < 10; i++) {
                                    if(i == this.bounceIndexA) {
                                        // A动画
                                        this.bounceOffsetA = this.bounceOffsetA + this.bounceSpeedA + (gravity/2);
                                        this.bounceSpeedA = this.bounceSpeedA + gravity;
                                        // 绘制每个字符
                                        g.setClip(x + (i*width),y - this.bounceOffsetA,width,height);
                                        g.drawImage(this.loadingImage, x, y - this.bounceOffsetA, 0);
                                    }else if(i == this.bounceIndexB) {
                                        // B动画
                                        this.bounceOffsetB = this.bounceOffsetB + this.bounceSpeedB + (gravity/2);
                                        this.bounceSpeedB = this.bounceSpeedB + gravity;
                                        // 绘制每个字符
                                        g.setClip(x + (i*width),y - this.bounceOffsetB,width,height);
                                        g.drawImage(this.loadingImage, x, y - this.bounceOffsetB, 0);
                                    }else {
                                        // 静态条目
                                        g.setClip(x + (i*width),y,width,height);
                                        g.drawImage(this.loadingImage, x, y, 0);
                                    }
                                }
                                // 检查动画结束条件
                                if(this.bounceOffsetA <= 0) {
                                    this.bounceOffsetA = 0;
                                    this.bounceSpeedA = height / 2;
                                    if(this.bounceIndexA < 10) {
                                        this.bounceIndexA++;
                                    }
                                }
                                // B moves on only once A is past the third letter, which keeps B
                                // trailing.
                                if(this.bounceOffsetB <= 0) {
                                    if(this.bounceIndexA > 2 && this.bounceIndexB < 10) {
                                        this.bounceIndexB++;
                                    }
                                    // Once B has passed the last letter, the switch is left
                                    // without re-arming B; state 13 requires a timer above 40,
                                    // which comes after the last image group at 39.
                                    if(this.bounceIndexB >= 10 && this.state != 13) {
                                        // 动画完成，进入状态13
                                        if(stateTimer>40)this.state = 13;
                                        break;
                                    }
                                    this.bounceOffsetB = 0;
                                    this.bounceSpeedB = height / 2;
                                }
                            }
                        }else {
                            // 加载背景图片
                            loadImages();
                        }
                        break;
                }
                
                // 刷新图形缓冲区
                flushGraphics();
            }
            
            // 帧率控制
            this.frameEndTime = System.currentTimeMillis();
            try {
                // 确保帧率接近设定值(20FPS)
                if ((frameEndTime - this.frameStartTime) < 50L) {
                    Thread.sleep(50L - (frameEndTime - this.frameStartTime));
                }
            }catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 将裁剪区域重置为整个屏幕
     * @param g Graphics对象
     */
	public static void clipToScreen(Graphics g){
		// Uses the ScreenSize dimensions rather than this canvas's stored size.
		g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
	}
	
	/**
	 * 按键事件处理
	 * @param key 按键代码
	 */
	protected final void keyPressed(int key) {
		// 横屏提示显示时忽略按键
		if (landscapeNotice) {
			// Keys are dropped while the rotate notice is shown.
			return;
		}
		// 根据游戏状态处理不同的按键逻辑
		switch(this.state) {
			// Keys in the menu go to the menu logic only.
			case 0: // 主菜单状态
				logic.keyPressed(key);
				return;
			// States 1 and 10 send keys to the scene; loading states ignore keys.
			case 1: // 游戏中状态
			case 10:
				scene.keyPressed(key);
				break;
		}
	}
	
    /**
     * 显示通知事件处理
     * 当游戏界面显示时调用
     */
    protected final void showNotify() {
        // Restores the phase saved by hideNotify, turning phase 0 into 3 so that the game comes
        // back in phase 3 instead of running. Music resumes only if selection is nonzero and the
        // phase is not 3.
        if (state == 1) {
            scene.state = scene.savedPhase;
            if (scene.state == 0) {
                scene.state = 3;
            }
            if (logic.selection != 0
                    && scene.state != 3) {
                logic.playMusic(true);
            }
        } else if (state == 13 || state == 12) {
            // Puts back the selection that hideNotify zeroed during loading.
            if (logic.savedSelection != 0)
                logic.selection = logic.savedSelection;
            if (scene != null)
                scene.state = scene.savedPhase;
        }

        super.showNotify();
    }

    /**
     * 隐藏通知事件处理
     * 当游戏界面隐藏时调用
     */
    protected final void hideNotify() {
        // Saves the phase and records pauseTime if the game was in phase 0. It stops music when
        // selection is nonzero and then forces phase 3.
        if (state == 1) {
            scene.savedPhase = scene.state;
            if (scene.state == 0) {
                // 记录暂停时间，用于计时器恢复
                scene.pauseTime = System.currentTimeMillis();
            }
            if (logic.selection != 0) {
                // 暂停音乐
                logic.playMusic(false);
            }
            // 强制暂停，防止游戏继续运行
            scene.state = 3;
        } else if (state == 13 || state == 12) {
            // During loading, the selection is stashed and zeroed, and an existing scene is parked
            // in phase 3 with phase 1 saved for restore.
            if (logic.selection != 0) {
                // 记录选择状态
                logic.savedSelection = logic.selection;
                logic.selection = 0;
                if (scene != null) {
                    scene.savedPhase = 1;
                    scene.state = 3;
                }
            }
        }

        super.hideNotify();
    }

    /**
     * 加载图片资源
     * 加载游戏背景和加载动画图片
     */
    private void loadImages() {
		// Each image loads only while it is still null, so the repeated calls from run() reload
		// nothing.
		if(backImage == null) {
			// 加载游戏背景图片
			backImage = ResourceUtil.loadImage("/gameback.png");
		}
		if (loadingImage == null) {
			// 加载加载动画图片
			loadingImage = ResourceUtil.loadImage("/loadingword.png");
		}
	}
}
