/*
 * Runs one stage of a tile-matching game on a J2ME canvas. A row of wanted colours, the queue,
 * sits above a grid, and the player moves a cursor to select grid tiles whose colour is wanted.
 * The host calls update() once per frame and paint() to draw; keyPressed() only stores keys during
 * play, and update() consumes them. The byte state selects the intro, play, the pause menu, the
 * stage-clear animation and the result tally. During play, step() feeds tiles in from the bottom,
 * eases pixel offsets back to zero, bounces hints, swaps random cells after a delay, runs the bomb
 * timer and starts a new round once the queue empties. Several board animations also advance
 * inside drawBoard, once per paint. Reaching targetCount adds a time bonus, tallies the score and
 * saves it through the owning StageSelectMenu.
 */
package iec.dancingobaby;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BubbleBoard
{
	// 公用的贴图
	Image backdrop;

	Image footer;

	Image corner;

	Image boardFrame;

	Image tileSheet;

	/**
	 * Width of one glyph in the horizontal tileSheet strip; colour k is drawn by clipping to this
	 * width and shifting the sheet left by (k - 1) * cellWidth.
	 */
	static int cellWidth;

	static int cellHeight;

	/**
	 * Width of one board cell: the dialog frame width divided by gridCols. Tile glyphs of
	 * cellWidth are centred inside it.
	 */
	int tileW;

	int tileH;

	Image dropSprite;

	Image popupFont;

	Image minusFont;

	int popupCharWidth;

	int popupCharHeight;

	Image scoreLabels;

	Image resultStars;

	Image cursorSprite;

	Image readySign;

	Image levelBanner;

	Image levelDigits;

	Image levelUpSign;

	Image bombSprite;

	Image flashSprite;

	Image starImage;

	Image lightning1;

	Image lightning2;

	/**
	 * Number of tile colours. Plain tile values run from 1 to tileKinds, and colorNames holds one
	 * name per value.
	 */
	byte tileKinds = 10;

	// 公用数据
	private int[][] tileGrid;

	/**
	 * Vertical pixel displacement of each cell from its resting place. step() moves it stepParam
	 * closer to zero each frame, so setting it to ±tileH makes a tile glide across one cell.
	 */
	private int[][] offsetYGrid;

	/**
	 * Horizontal counterpart of offsetYGrid, eased back to zero in the same way.
	 */
	private int[][] offsetXGrid;

	/**
	 * Colours the player still has to select, as Integer values 1..tileKinds; drawBoard shows at
	 * most the first five.
	 */
	private Vector queue;

	private byte gridCols = GameConfig.boardCols;

	private byte gridRows = GameConfig.boardRows;

	private int cursorRow = 0;

	private int cursorCol = 0;

	int boardX;

	int boardY;

	/**
	 * Only read in reset(), where any value other than 1 forces matchType to 1.
	 */
	private byte mode = 1;

	/**
	 * Rule for the current round, taken from the second entry of a levelTable pair. Types 2 and 4
	 * accept only the queue head, type 6 only the head while the countdown reads "0", and the
	 * others accept any queued colour. Type 7 shows the colour name as text.
	 */
	private byte matchType = 1;

	// 倒计时秒数
	private int countdownSeconds = 3;

	/**
	 * Time the repeating countdown began; 0 means no countdown is running. Only type 6 spawns and
	 * type 6 matches start it.
	 */
	private long countdownStart = 0L;

	/**
	 * Counts how often the countdown has wrapped back to "3", capped at 2 and zeroed by every
	 * match. For type 6 the combo lapses only once this reaches 2.
	 */
	private byte countdownStage = 0;

	/**
	 * Shown on the first queue piece. Type 6 selections are accepted only while it reads "0".
	 */
	private String countdownText = "3";

	/**
	 * Screen phase: 0 play, 1 stage intro, 3 pause menu, 4 stage-clear animation, 5 result tally,
	 * 6 board only. paint(), update() and keyPressed() each switch on it.
	 */
	byte state = 1;

	byte savedPhase;

	/**
	 * Frame counter shared by the intro (banner, then ready sign) and by the star reveal on the
	 * result screen.
	 */
	private int stateFrames;

	private int roundCount;

	private String levelText;

	/**
	 * Frames since the last successful match. update() clears comboText once this exceeds
	 * comboWindow.
	 */
	private int framesSinceCatch = 0;

	/**
	 * Combo timeout in frames: the level value times frameRate / 10, so 30 gives 60 frames.
	 */
	private int comboWindow = 0;

	/**
	 * Moment of the last match, or of the type 6 countdown reaching 0. removeTile scores by the
	 * time elapsed since then, and resuming from pause shifts it by the paused span.
	 */
	private long timeOfLastMove = 0L;

	/**
	 * removeTile turns this into scoreTime * 100 ms, the elapsed time at which a match drops to
	 * its minimum score.
	 */
	private int scoreTime;

	/**
	 * Matches needed to clear the stage; compared with clearedCount after every removal.
	 */
	private int targetCount;

	private int clearedCount = 0;

	/**
	 * Queue length for the round, from the first entry of a levelTable pair and cut down to the
	 * matches still needed.
	 */
	private byte pieceCount = 1;

	/**
	 * Play start time, moved forward by pauses. When the stage is cleared, removeTile overwrites
	 * it with the elapsed play time minus a 10 s allowance.
	 */
	private long startMillis = 0L;

	// 下落块当前的列号,-1 表示不在下落之中
	private int fallingColumn = -1;

	/**
	 * Which bottom-row neighbour hops with the column: 0 the left one, 2 the right one, matching
	 * the push direction step() chose.
	 */
	private byte fallDirection = 0;

	/**
	 * Hop velocity in play. In state 4 it is the per-frame rise of the level-up sign.
	 */
	private int fallingSpeed = 0;

	private int speedStep = GameConfig.speedStep;

	/**
	 * Hop offset in play, the level-up sign's y in state 4, and a delay counter at the start of
	 * state 5.
	 */
	private int fallingOffset = 0;

	/**
	 * Lifetime of the current bomb. Once more than its duration has passed, step() turns bombs
	 * back into plain tiles unless a blast is running.
	 */
	private Countdown bombTimer;

	/**
	 * Row and column of the bomb being detonated, or -1 when none; drawBoard centres the blast
	 * there.
	 */
	private int[] bombCell = { -1, -1 };

	/**
	 * True from detonation until the blast animation ends. It blocks new bombs in spawnPieces and
	 * stops the bomb timer from reverting tiles.
	 */
	private boolean exploding = false;

	/**
	 * Paint-driven frame of the blast, from 0 to 12.
	 */
	private byte blastFrame = 0;

	/**
	 * Flattened (piece count, match type) pairs for the stage. loadLevel replaces this default,
	 * and each round picks one pair at random.
	 */
	private byte[] levelTable = { 1, 2, 3, 4, 5, 6, 7 };

	/**
	 * Colour names at index colour - 1; drawn instead of tiles for match type 7.
	 */
	private String[] colorNames = { "Pink", "Choco", "Purple", "Green", "Blue", "Red", "Pink+", "Orange", "Blue Lite", "Blue+" };

	/**
	 * Queued colours found missing from the board. The next tile fed from the bottom or placed by
	 * a shuffle takes the first of these before falling back to a random colour.
	 */
	private Vector spareTiles = new Vector();

	/**
	 * Set when the queue empties; the next step() starts a new round and clears it.
	 */
	private boolean levelPending = false;

	/**
	 * Tiles waiting to enter from the bottom, each {column, colour}. step() feeds in one only when
	 * every offset has settled.
	 */
	private Vector pendingTiles = new Vector();

	/**
	 * Tiles pushed off an edge, each {direction, row, column, value}. Each is drawn sliding out
	 * until that edge cell's offset returns to 0, then removed.
	 */
	private Vector slideEvents = new Vector();

	/**
	 * Floating score texts, stored in pairs: an int[]{x, y, rise} followed by its String.
	 */
	private Vector popups = new Vector();

	/**
	 * Pixels per frame that offsets move toward zero; the constructor sets it to tileH / 9.
	 */
	private int stepParam = 5;

	/**
	 * Time the last hint bounce ended. The bounce restarts after more than hintDelay whole
	 * seconds, except for type 6.
	 */
	private long hintTimeout = 0L;

	private int hintDelay = 2;

	/**
	 * Queue index currently bouncing, or -1 when idle. Types 3 and 5 bounce the whole row while it
	 * is not -1.
	 */
	private int hintIndex = -1;

	private int hintOffset = 0;

	private int hintSpeed = 0;

	/**
	 * Start of the wait before a shuffle, or 0 while a shuffle animates. It restarts when a new
	 * queue is spawned and when a shuffle ends; a match does not restart it.
	 */
	private long shuffleStart = 0L;

	// 打乱棋盘前的等待秒数
	private byte shuffleDelay = 5;

	/**
	 * Cells to replace in the running shuffle as {row, column}. They are picked at random, may
	 * repeat, and the field is null when no shuffle runs.
	 */
	private int[][] shuffleCells;

	private byte shuffleIndex = 0;

	/**
	 * Current size of the emerging tile in thousandths of a pixel, grown by a tenth of a cell each
	 * frame.
	 */
	private int shuffleWidth;

	private int shuffleHeight;

	Image comboLeft;

	Image comboMiddle;

	Image comboDigits;

	int comboDigitWidth;

	int comboDigitHeight;

	/**
	 * Consecutive match count as text; "0" means no combo.
	 */
	private String comboText = "0";

	/**
	 * Frame of the rising combo label, counting from 1 to frameRate; 0 hides it.
	 */
	private byte comboFrame = 0;

	private int comboX;

	private int comboY;

	private int comboOffset = 0;

	/**
	 * Upward speed of the combo label in pixels per paint, reduced by comboGravity each paint.
	 */
	private int comboVelocity;

	private byte comboGravity = 2;

	/**
	 * Set when the pause menu hands control to another screen.
	 */
	boolean pendingExit = false;

	/**
	 * Set by a key press during the tally, so the remaining points are added in one step.
	 */
	private boolean skipTally = false;

	/**
	 * Set once a wrong tile is selected in the current round; it cancels the no-miss bonus.
	 */
	private boolean missed = false;

	/**
	 * Whether finishing a round without a miss pays a bonus; true only for rounds of 3 or more
	 * pieces.
	 */
	private boolean bonusEnabled = true;

	private int matchPoints = 0;

	private int comboPoints = 0;

	private int penalty = 0;

	private int timeBonus = 0;

	private String matchText = "0";

	private String comboBonusText = "0";

	private String penaltyText = "0";

	private String timeBonusText = "0";

	private String totalText = "0";

	/**
	 * Best score shown on the result screen. saveData sets it to null when the stage had no saved
	 * score, and the tally then fills in the final total.
	 */
	private String bestText = "0";

	private byte starCount = 0;

	/**
	 * Frame count used as the time base for the intro, combo window, popups and star reveal.
	 */
	private int frameRate = 20;

	/**
	 * Effects for removed tiles. Each is updated until its update() returns true, then dropped.
	 */
	private Vector blasts;

	/**
	 * Whole-board animation for state 4, created once every tile effect has finished.
	 */
	private DanceEffect clearAnim;

	private StageSelectMenu game;

	/**
	 * Selected pause-menu row, 0 to 3, wrapping at both ends.
	 */
	private int menuIndex = 0;

	/**
	 * Pause-menu sheet holding four item rows stacked vertically.
	 */
	Image listSprite;

	Image cursorArrow;

	/**
	 * Left edge of the queue row, or -1 to recompute at the next draw. Caching it keeps the row
	 * from re-centring as pieces leave.
	 */
	private int queueX = -1;

	private int queueY = -1;

	// 1000 表示没有待处理的按键
	private int pendingKey = 1000;

	/**
	 * When the pause menu opened; resuming adds the paused span to startMillis and timeOfLastMove.
	 */
	long pauseTime = 0L;

	/**
	 * Builds the board for stage levelStage and leaves it in state 1, so the intro plays before
	 * input is accepted.
	 */
	public BubbleBoard( StageSelectMenu game, int levelStage )
	{
		this.game = game;

		levelText = String.valueOf( levelStage );
		loadLevel( levelStage );

		boardX = GameView.logic.dialogX;
		boardY = GameConfig.boardTop;

		// Cell size comes from the dialog frame image, so the grid exactly fills that frame.
		tileW = GameView.logic.dialogFrame.getWidth() / gridCols;
		tileH = GameView.logic.dialogFrame.getHeight() / gridRows;

		// With tileH 36 this gives 4 px per frame, so a one-cell glide takes 9 frames.
		stepParam = tileH / 9;

		System.out.println( "emergingStepParam:" + stepParam );

		queue = new Vector();

		blasts = new Vector();

		tileGrid = new int[gridRows][gridCols];
		offsetYGrid = new int[gridRows][gridCols];
		offsetXGrid = new int[gridRows][gridCols];

		// The first round always uses the first pair of the level table.
		matchType = levelTable[1];
		pieceCount = levelTable[0];
		// The grid is still empty, so force lets any colour be queued; with no tiles on the board
		// no bomb can be placed.
		spawnPieces( matchType, pieceCount, true );
		if ( pieceCount >= 3 )
		{
			bonusEnabled = true;
		}
		else
		{
			bonusEnabled = false;
		}

		shuffleStart = System.currentTimeMillis();
		shuffleCells = null;

		// Only queues tiles into pendingTiles; step() brings them onto the board one at a time.
		queueDrops();

		cursorRow = gridRows / 2;
		cursorCol = gridCols / 2;
	}

	/**
	 * 设置新的游戏关卡: 第一行为 (块数, 类型) 对, 第二行为 目标数, 连击帧数, 计分时间
	 */
	private void loadLevel( int level )
	{
		// levelSpec[0] holds (pieces, type) pairs; levelSpec[1] holds target, combo window in
		// tenths and scoreTime. Stages 1 to 18 each have a case.
		int[][] levelSpec = null;
		switch ( level )
		{
		case 1:
			levelSpec = new int[][] { { 1, 1 }, { 20, 30, 30 } };
			break;
		case 2:
			levelSpec = new int[][] { { 2, 3, 2, 5 }, { 30, 30, 35 } };
			break;
		case 3:
			levelSpec = new int[][] { { 4, 2, 4, 4 }, { 20, 30, 35 } };
			break;
		case 4:
			levelSpec = new int[][] { { 1, 7 }, { 20, 30, 35 } };
			break;
		case 5:
			levelSpec = new int[][] { { 1, 6 }, { 20, 30, 35 } };
			break;
		case 6:
			levelSpec = new int[][] { { 3, 6 }, { 30, 20, 20 } };
			break;
		case 7:
			levelSpec = new int[][] { { 1, 6, 1, 3, 3, 5 }, { 28, 25, 30 } };
			break;
		case 8:
			levelSpec = new int[][] { { 3, 3, 3, 5, 1, 6 }, { 32, 25, 30 } };
			break;
		case 9:
			levelSpec = new int[][] { { 1, 1, 2, 3, 2, 5, 3, 6 }, { 20, 20, 25 } };
			break;
		case 10:
			levelSpec = new int[][] { { 4, 3, 4, 5, 2, 6 }, { 36, 20, 25 } };
			break;
		case 11:
			levelSpec = new int[][] { { 2, 3, 4, 5, 3, 2, 3, 4 }, { 36, 20, 25 } };
			break;
		case 12:
			levelSpec = new int[][] { { 1, 7, 3, 6 }, { 36, 20, 25 } };
			break;
		case 13:
			levelSpec = new int[][] { { 5, 2, 5, 3, 5, 4, 5, 5, 3, 6 }, { 36, 20, 25 } };
			break;
		case 14:
			levelSpec = new int[][] { { 5, 6, 5, 4, 5, 2 }, { 40, 20, 20 } };
			break;
		case 15:
			levelSpec = new int[][] { { 1, 1, 3, 3, 3, 5, 1, 7 }, { 40, 20, 20 } };
			break;
		case 16:
			levelSpec = new int[][] { { 1, 2, 3, 3, 3, 4, 1, 7 }, { 40, 20, 20 } };
			break;
		case 17:
			{
				// 此表未被使用, 第17关沿用第18关的配置
				int[][] levelSeventeen = { { 1, 3, 3, 2, 5, 5, 1, 6, 1, 7 }, { 50, 20, 20 } };
			}
		case 18:
			levelSpec = new int[][] { { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 1, 6, 1, 7 }, { 50, 20, 20 } };
			break;
		default:
			break;
		}

		// Copied into bytes so that step() can draw a random pair for each round.
		levelTable = new byte[levelSpec[0].length];
		for ( int i = 0; i < levelSpec[0].length; i++ )
		{
			levelTable[i] = ( byte ) levelSpec[0][i];
		}

		targetCount = levelSpec[1][0];
		// Converts tenths of a second to frames: 30 * 20 / 10 = 60.
		comboWindow = levelSpec[1][1] * frameRate / 10;
		scoreTime = levelSpec[1][2];

		pieceCount = levelTable[0];
	}

	/**
	 * Restarts the current stage from a blank grid. Scores, queues, animations and round state are
	 * cleared, then the first round is respawned and the intro replays.
	 */
	private void reset()
	{
		for ( int i = 0; i < gridRows; i++ )
		{
			for ( int j = 0; j < gridCols; j++ )
			{
				tileGrid[i][j] = 0;
				offsetYGrid[i][j] = 0;
				offsetXGrid[i][j] = 0;
			}
		}
		queue.removeAllElements();
		spareTiles.removeAllElements();
		slideEvents.removeAllElements();
		pendingTiles.removeAllElements();
		blasts.removeAllElements();
		fallingColumn = -1;
		fallDirection = 0;
		fallingSpeed = 0;
		fallingOffset = 0;
		// Returning to state 1 with stateFrames 0 replays the level banner and ready sign.
		state = 1;
		// Cleared before spawnPieces so that a type 6 first round can start the countdown again.
		countdownStart = 0L;
		cursorRow = 0;
		cursorCol = 0;
		hintTimeout = 0L;
		shuffleCells = null;
		shuffleIndex = 0;
		clearedCount = 0;
		roundCount = 1;
		levelPending = false;
		missed = false;
		matchPoints = 0;
		comboPoints = 0;
		comboText = "0";
		popups.removeAllElements();
		penalty = 0;
		timeBonus = 0;
		totalText = "0";
		starCount = 0;
		queueX = -1;
		stateFrames = 0;

		matchType = levelTable[1];
		pieceCount = levelTable[0];
		spawnPieces( matchType, pieceCount, true );
		queueDrops();
		if ( pieceCount >= 3 )
		{
			bonusEnabled = true;
		}
		else
		{
			bonusEnabled = false;
		}

		// update() sets this again when the intro ends, so the intro itself is not timed.
		startMillis = System.currentTimeMillis();

		clearAnim = null;

		cursorRow = gridRows / 2;
		cursorCol = gridCols / 2;

		if ( mode != 1 )
		{
			matchType = 1;
		}

		GameView.logic.playMusic( true );
	}

	/**
	 * Draws the current phase. Drawing the board also advances several per-paint animations, so
	 * paint must run once per frame.
	 */
	public final void paint( Graphics g )
	{
		switch ( state )
		{
		case 0:
			drawBoard( g );
			GameView.clipToScreen( g );
			GameView.logic.paintSlide( g );
			return;
		case 1:
			drawBoard( g );

			GameView.clipToScreen( g );
			g.setColor( 0xff0000 );

			// 先显示关卡号, 然后显示准备提示
			if ( stateFrames <= frameRate )
			{
				// One digit's width in the ten-glyph levelDigits strip.
				int offset = levelDigits.getWidth() / 10;
				int digitHeight = levelDigits.getHeight();
				// Centres the banner together with room for three digits.
				int bannerX = ScreenSize.screenWidth - levelBanner.getWidth() - offset * 3 >> 1;
				int bannerY = ScreenSize.screenHeight / 3;
				g.drawImage( levelBanner, bannerX, bannerY, 0 );
				drawText( g, bannerX + ( levelBanner.getWidth() + offset ), bannerY + ( levelBanner.getHeight() - digitHeight >> 1 ), levelText, 1, offset, digitHeight, levelDigits );
				break;
			}
			g.setClip( ScreenSize.screenWidth - readySign.getWidth() >> 1, ScreenSize.screenHeight / 3, readySign.getWidth(), readySign.getHeight() );
			g.drawImage( readySign, ScreenSize.screenWidth - readySign.getWidth() >> 1, ScreenSize.screenHeight / 3, 0 );
			return;
		case 3:
			{
				// Pause menu: four rows of listSprite spaced a sixth of the dialog frame height
				// apart.
				int listWidth = listSprite.getWidth();
				int itemHeight = listSprite.getHeight() / 4;
				int listX = ScreenSize.screenWidth - listWidth >> 1;
				int listTop = GameView.logic.dialogY;
				int sideHeight = GameView.logic.dialogFrame.getHeight() / 6;

				g.drawImage( GameView.logic.background, 0, 0, 0 );
				g.drawImage( GameView.logic.dialogFrame, GameView.logic.dialogX, listTop, 0 );
				// Item i sits (i + 1) * sideHeight below the dialog top. The sheet is shifted up i
				// rows so that the clip shows row i.
				for ( int i = 0; i < 4; i++ )
				{
					g.setClip( listX, listTop + ( i + 1 ) * sideHeight, listWidth, itemHeight );
					g.drawImage( listSprite, listX, listTop + ( i + 1 ) * sideHeight - i * itemHeight, 0 );
					if ( menuIndex == i )
					{
						// The arrow sits 1.5 arrow widths left of the selected row and is centred
						// vertically on it.
						g.setClip( listX - cursorArrow.getWidth() * 3 / 2, listTop + ( i + 1 ) * sideHeight + ( itemHeight - cursorArrow.getHeight() >> 1 ), cursorArrow.getWidth(), cursorArrow.getHeight() );
						g.drawImage( cursorArrow, listX - cursorArrow.getWidth() * 3 / 2, listTop + ( i + 1 ) * sideHeight + ( itemHeight - cursorArrow.getHeight() >> 1 ), 0 );
					}
				}

				GameView.logic.paintSoftKeys( g, 0, 1 );
				return;
			}
		case 4:
			drawBoard( g );

			if ( clearAnim != null )
				clearAnim.draw( g );

			GameView.clipToScreen( g );
			// update() lowers fallingOffset each frame, so the sign rises off the top of the
			// screen.
			g.drawImage( levelUpSign, ScreenSize.screenWidth - levelUpSign.getWidth() >> 1, fallingOffset, 0 );
			return;
		case 5:
			{
				GameView.clipToScreen( g );
				drawBackdrop( g );

				int dialogWidth = GameView.logic.dialogFrame.getWidth();
				int dialogHeight = GameView.logic.dialogFrame.getHeight();

				int dialogX = GameView.logic.dialogX;
				int dialogY = GameView.logic.dialogY;
				g.drawImage( GameView.logic.dialogFrame, dialogX, dialogY, 0 );

				// Layout in twentieths of the dialog height: one slice of margin, three for the
				// banner, two per score row and three before the total.
				int sliceHeight = dialogHeight / 20;
				int imageOffsetTop = dialogY + sliceHeight;

				int digitGlyphWidth = levelDigits.getWidth() / 10;
				int digitGlyphHeight = levelDigits.getHeight();

				int bannerX = ScreenSize.screenWidth - levelBanner.getWidth() - digitGlyphWidth * 3 >> 1;
				int bannerY = imageOffsetTop + ( sliceHeight * 3 - levelBanner.getHeight() >> 1 );

				g.drawImage( levelBanner, bannerX, bannerY, 0 );
				drawText( g, bannerX + ( levelBanner.getWidth() + digitGlyphWidth ), bannerY + ( levelBanner.getHeight() - digitGlyphHeight >> 1 ), levelText, 1, digitGlyphWidth, digitGlyphHeight, levelDigits );

				int rowsTop = imageOffsetTop + sliceHeight * 3;

				int labelWidth = scoreLabels.getWidth();
				// scoreLabels stacks six labels; row k is shown by clipping one label and shifting
				// the image up k * labelHeight.
				int labelHeight = scoreLabels.getHeight() / 6;

				int labelX = dialogX + dialogWidth / 6;
				int labelY = rowsTop + ( ( sliceHeight << 1 ) - labelHeight >> 1 );

				g.setClip( labelX, labelY, labelWidth, labelHeight );
				g.drawImage( scoreLabels, labelX, labelY, 0 );
				if ( matchText != null )
				{
					drawText( g, labelX + ( labelWidth << 1 ) / 3, labelY + ( labelHeight - popupCharHeight >> 1 ), matchText, 1, popupCharWidth, popupCharHeight, popupFont );
				}

				labelY += sliceHeight << 1;
				g.setClip( labelX, labelY, labelWidth, labelHeight );
				g.drawImage( scoreLabels, labelX, labelY - labelHeight, 0 );
				if ( comboBonusText != null )
				{
					drawText( g, labelX + ( labelWidth << 1 ) / 3, labelY + ( labelHeight - popupCharHeight >> 1 ), comboBonusText, 1, popupCharWidth, popupCharHeight, popupFont );
				}

				labelY += sliceHeight << 1;
				g.setClip( labelX, labelY, labelWidth, labelHeight );
				g.drawImage( scoreLabels, labelX, labelY - labelHeight * 2, 0 );
				if ( penaltyText != null )
				{
					drawText( g, labelX + ( labelWidth << 1 ) / 3, labelY + ( labelHeight - popupCharHeight >> 1 ), penaltyText, 1, popupCharWidth, popupCharHeight, popupFont );
				}

				labelY += sliceHeight << 1;
				g.setClip( labelX, labelY, labelWidth, labelHeight );
				g.drawImage( scoreLabels, labelX, labelY - labelHeight * 3, 0 );
				if ( timeBonusText != null )
				{
					drawText( g, labelX + labelWidth / 2, labelY + ( labelHeight - popupCharHeight >> 1 ), timeBonusText, 1, popupCharWidth, popupCharHeight, popupFont );
				}

				labelY += sliceHeight * 3;
				g.setClip( labelX, labelY, labelWidth, labelHeight );
				g.drawImage( scoreLabels, labelX, labelY - labelHeight * 4, 0 );
				if ( totalText != null )
				{
					drawText( g, labelX + ( labelWidth << 1 ) / 3, labelY + ( labelHeight - popupCharHeight >> 1 ), totalText, 1, popupCharWidth, popupCharHeight, popupFont );
				}

				labelY += sliceHeight << 1;
				g.setClip( labelX, labelY, labelWidth, labelHeight );
				g.drawImage( scoreLabels, labelX, labelY - labelHeight * 5, 0 );
				if ( bestText != null )
				{
					drawText( g, labelX + labelWidth, labelY + ( labelHeight - popupCharHeight >> 1 ), bestText, 1, popupCharWidth, popupCharHeight, popupFont );
				}

				// 星级
				int starsTop = rowsTop + sliceHeight * 13;
				int starGlyphWidth = resultStars.getWidth();
				// resultStars stacks two frames: the upper one is drawn for earned stars and the
				// lower one for the rest.
				int starGlyphHeight = resultStars.getHeight() / 2;
				int starSpacing = dialogWidth >> 2;
				int starsX = dialogX + ( starSpacing >> 1 ) + ( starSpacing - starGlyphWidth >> 1 );
				int starsY = starsTop + ( sliceHeight * 3 - starGlyphHeight >> 1 );
				for ( int i = 0; i < 3; i++ )
				{
					if ( i < starCount )
					{
						g.setClip( starsX + i * starSpacing + ( starSpacing - starGlyphWidth >> 1 ), starsY, starGlyphWidth, starGlyphHeight );
						g.drawImage( resultStars, starsX + i * starSpacing + ( starSpacing - starGlyphWidth >> 1 ), starsY, 0 );
					}
					else
					{
						g.setClip( starsX + i * starSpacing + ( starSpacing - starGlyphWidth >> 1 ), starsY, starGlyphWidth, starGlyphHeight );
						g.drawImage( resultStars, starsX + i * starSpacing + ( starSpacing - starGlyphWidth >> 1 ), starsY - starGlyphHeight, 0 );
					}
				}

				/* 绘制两个soft keys */
				GameView.logic.paintSoftKeys( g, 0, 1 );
				GameView.logic.paintSoftKeys( g, 1, 2 );
				break;
			}
		case 6:
			drawBoard( g );
			return;
		default:
			break;
		}
	}

	/* 生成从下方进入棋盘的块 */
	private void queueDrops()
	{
		Random r = new Random();
		// Each column gets between 1 and gridRows / 2 + 1 incoming tiles; with 8 rows that is 1 to
		// 5.
		int maxDrops = gridRows / 2 + 1;
		// A random permutation of all columns, so each column appears exactly once.
		int[] columns = pickDistinct( gridCols, gridCols, r );
		for ( int i = 0; i < columns.length; i++ )
		{
			int drops = r.nextInt( maxDrops ) + 1;
			for ( int k = 0; k < drops; k++ )
			{
				int[] cell = { columns[i], r.nextInt( tileKinds ) + 1 };
				pendingTiles.addElement( cell );
			}
		}
	}

	/* 生成待消除的队列 */
	private void spawnPieces( int type, int count, boolean force )
	{
		// A new queue restarts the shuffle wait and cancels any running shuffle.
		shuffleStart = System.currentTimeMillis();
		shuffleCells = null;

		Random r = new Random();
		queue.removeAllElements();

		// 棋盘上每种颜色的数量
		int[] onBoard = new int[tileKinds];
		// Tally of each colour on the board. Bombs count as their base colour through % 100, and
		// negative markers count as empty.
		for ( int i = 0; i < onBoard.length; i++ )
		{
			onBoard[i] = 0;
		}

		int empty = 0;
		for ( int row = 0; row < gridRows; row++ )
		{
			for ( int col = 0; col < gridCols; col++ )
			{
				if ( tileGrid[row][col] <= 0 )
				{
					empty++;
				}
				else
				{
					onBoard[tileGrid[row][col] % 100 - 1]++;
				}
			}
		}

		// 棋盘为空时颜色不受限制
		if ( empty >= gridCols * gridRows )
			force = true;

		// Unless force is set, random colours are redrawn until one is present on the board, so
		// the player can act at once.
		boolean finished = false;
		switch ( type )
		{
		// Type 1: count copies of a single colour.
		case 1:
			while ( !finished )
			{
				int kind = r.nextInt( onBoard.length );
				if ( force )
				{
					for ( int c = 0; c < count; c++ )
					{
						queue.addElement( new Integer( kind + 1 ) );
					}
					finished = true;
					continue;
				}
				if ( onBoard[kind] > 0 )
				{
					for ( int c = 0; c < count; c++ )
					{
						queue.addElement( new Integer( kind + 1 ) );
					}
					finished = true;
				}
			}
			break;
		// Types 2 and 3: count distinct colours, which requires count to be at most tileKinds.
		case 2:
		case 3:
			while ( !finished )
			{
				int[] output = pickDistinct( count, onBoard.length, r );
				for ( int i = 0; i < output.length; i++ )
				{
					if ( force )
					{
						queue.addElement( new Integer( output[i] + 1 ) );
						finished = true;
					}
					else if ( onBoard[output[i]] > 0 )
					{
						queue.addElement( new Integer( output[i] + 1 ) );
					}
				}
				if ( queue.size() >= count )
				{
					finished = true;
				}
				else
				{
					force = true;
					count -= queue.size();
				}
			}

			// Start the hint bounce at the first queue piece.
			hintIndex = 0;
			hintOffset = 0;
			hintSpeed = cellHeight / 2;
			break;
		// Types 4 and 5: distinct colours, each repeated as many times as it appears on the board,
		// clamped to 1..3, until count entries exist.
		case 4:
		case 5:
			mainLoop: while ( !finished )
			{
				int[] output = pickDistinct( count, onBoard.length, r );
				for ( int i = 0; i < output.length; i++ )
				{
					if ( force )
					{
						// A colour absent from the board still yields one entry when forced; three
						// or more on the board yield three.
						int amount = onBoard[output[i]];
						if ( amount > 3 )
							amount = 3;
						if ( amount <= 0 )
							amount = 1;
						for ( int j = 0; j < amount; j++ )
						{
							if ( queue.size() >= count )
								break mainLoop;
							queue.addElement( new Integer( output[i] + 1 ) );
						}
					}
					else if ( onBoard[output[i]] > 0 )
					{
						int amount = onBoard[output[i]];
						if ( amount > 3 )
							amount = 3;
						if ( amount <= 0 )
							amount = 1;
						for ( int j = 0; j < amount; j++ )
						{
							if ( queue.size() >= count )
								break mainLoop;
							queue.addElement( new Integer( output[i] + 1 ) );
						}
					}
				}
				if ( queue.size() >= count )
				{
					// When a full pass lands exactly on count, any excess over 7 is removed from
					// random positions.
					if ( queue.size() > 7 )
					{
						int size = queue.size();
						for ( int c = 0; c < size - 7; c++ )
						{
							queue.removeElementAt( r.nextInt( queue.size() ) );
						}
					}
					finished = true;
				}
				else
				{
					force = true;
				}
			}

			hintIndex = 0;
			hintOffset = 0;
			hintSpeed = cellHeight / 2;
			break;
		// Type 6: only the first piece must be on the board; once it is found, force lets the rest
		// be any colour.
		case 6:
			for ( int c = 0; c < count; c++ )
			{
				while ( !finished )
				{
					int kind = r.nextInt( onBoard.length );
					if ( force )
					{
						queue.addElement( new Integer( kind + 1 ) );
						finished = true;
						continue;
					}
					if ( c == 0 && onBoard[kind] > 0 )
					{
						queue.addElement( new Integer( kind + 1 ) );
						finished = true;
						force = true;
					}
				}
				finished = false;
			}
			// Starts the 3-second countdown that gates type 6 selections.
			countdownStart = System.currentTimeMillis();
			break;
		// Type 7: one colour present on the board, shown by name.
		case 7:
			while ( !finished )
			{
				int kind = r.nextInt( onBoard.length );
				if ( force )
				{
					queue.addElement( new Integer( kind + 1 ) );
					finished = true;
					continue;
				}
				if ( onBoard[kind] > 0 )
				{
					queue.addElement( new Integer( kind + 1 ) );
					finished = true;
				}
			}
			break;
		default:
			break;
		}

		// 随机把棋盘上的一个块变成炸弹
		if ( r.nextInt( 10 ) > 6 && !exploding )
		{
			// On a roll of 7, 8 or 9 out of 10 (30 %), a board tile whose colour matches a random
			// queue entry becomes a bomb, its value raised by 100.
			int index = r.nextInt( queue.size() );
			int cell = ( ( Integer ) queue.elementAt( index ) ).intValue();
			if ( onBoard[cell - 1] > 0 )
			{
				// Picks which occurrence of that colour to mark, counting in row-major order.
				int skip = r.nextInt( onBoard[cell - 1] );
				bombTimer = new Countdown( 5000 );
				search: for ( int i = 0; i < tileGrid.length; i++ )
				{
					for ( int j = 0; j < tileGrid[i].length; j++ )
					{
						if ( tileGrid[i][j] == cell )
						{
							if ( skip == 0 )
							{
								tileGrid[i][j] = cell + 100;
								break search;
							}
							skip--;
						}
					}
				}
				System.out.println( "随机到的炸弹位置是:" + bombCell[0] + ":" + bombCell[1] );
			}
		}
	}

	/**
	 * Pushes kind into (row, col) moving in direction type, using the same codes as the cursor
	 * keys in update(): -1 up, -2 down, -3 left, -4 right. Occupied cells ahead are shifted along
	 * the chain, and a tile pushed past an edge becomes a slide event.
	 */
	private void moveCell( int row, int col, int type, int kind )
	{
		int rowStep = 0;
		int colStep = 0;
		switch ( type )
		{
		// Positions off the board come from shuffleStep pushing beyond an edge. The grid is left
		// unchanged, and a slide event is recorded only when the edge cell is occupied.
		case -4:
			colStep = 1;
			if ( col >= gridCols )
			{
				if ( tileGrid[row][gridCols - 1] != 0 )
				{
					int[] slideEvent = { type, row, gridCols - 1, tileGrid[row][gridCols - 1] };
					slideEvents.addElement( slideEvent );
				}
				return;
			}
			break;
		case -3:
			colStep = -1;
			if ( col < 0 )
			{
				if ( tileGrid[row][0] != 0 )
				{
					// The row stays 0 from new int[4], which is the left edge's index here.
					int[] slideEvent = new int[4];
					slideEvent[0] = type;
					slideEvent[1] = row;
					slideEvent[3] = tileGrid[row][0];
					slideEvents.addElement( slideEvent );
				}
				return;
			}
			break;
		case -2:
			rowStep = 1;
			if ( row >= gridRows )
			{
				if ( tileGrid[gridRows - 1][col] != 0 )
				{
					int[] slideEvent = { type, gridRows - 1, col, tileGrid[gridRows - 1][col] };
					slideEvents.addElement( slideEvent );
				}
				return;
			}
			break;
		case -1:
			rowStep = -1;
			if ( row < 0 )
			{
				if ( tileGrid[0][col] != 0 )
				{
					// The column is set, and the row stays 0 from new int[4], which is the top
					// edge's index.
					int[] slideEvent = new int[4];
					slideEvent[0] = type;
					slideEvent[2] = col;
					slideEvent[3] = tileGrid[0][col];
					slideEvents.addElement( slideEvent );
				}
				return;
			}
			break;
		default:
			break;
		}

		// 处在边界上的块被挤出棋盘, 否则推动下一个块
		if ( ( rowStep == -1 && row == 0 || rowStep == 1 && row == gridRows - 1 || colStep == -1 && col == 0 || colStep == 1 && col == gridCols - 1 ) && tileGrid[row][col] != 0 )
		{
			// The edge tile leaves the board: recorded for the slide-out drawing and then
			// overwritten below.
			int[] slideEvent = { type, row, col, tileGrid[row][col] };
			slideEvents.addElement( slideEvent );
		}
		else if ( tileGrid[row][col] > 0 )
		{
			// Recurses before this cell is overwritten, so the old tile moves one step further.
			// The chain stops at the first cell that is not positive, and bomb markers (negative
			// values) are overwritten instead of pushed.
			moveCell( row + rowStep, col + colStep, type, tileGrid[row][col] );
		}

		// Starts each moved tile one cell back against the motion; step() then eases the offset to
		// 0, making it glide. Moving up (rowStep -1) adds tileH.
		offsetYGrid[row][col] -= rowStep * tileH;
		offsetXGrid[row][col] -= colStep * tileW;

		tileGrid[row][col] = kind;
	}

	/**
	 * 在 [0, range) 中随机选出 count 个互不相同的数
	 */
	private static int[] pickDistinct( int count, int range, Random r )
	{
		// Slots start at -1, which no draw in [0, range) can equal.
		int[] group = new int[count];
		for ( int i = 0; i < group.length; i++ )
		{
			group[i] = -1;
		}

		if ( r == null )
		{
			r = new Random();
		}

		int filled = 0;
		// Rejection sampling: redraws until count distinct values are collected, so count must be
		// between 1 and range or the loop cannot finish. For example, draws 4, 4, 7, 1 with count
		// 3 give {4, 7, 1}.
		while ( true )
		{
			int n = r.nextInt( range );
			int k = 0;
			while ( true )
			{
				// Passing every filled slot without a match means n is new.
				if ( k > filled )
				{
					group[filled] = n;
					if ( ++filled == count )
					{
						return group;
					}
					break;
				}
				if ( group[k] == n )
				{
					break;
				}
				k++;
			}
		}
	}

	/* 要绘制的所有东西 */
	private void drawBoard( Graphics g )
	{
		GameView.clipToScreen( g );
		drawBackdrop( g );

		int backWidth = ScreenSize.screenWidth;
		int backHeight = boardY;
		GameView.clipToScreen( g );
		g.setColor( 0xff0000 );

		// The board frame is centred in the band above the grid, whose height is boardY.
		int offsetX = backWidth - boardFrame.getWidth() >> 1;
		int offsetY = backHeight - boardFrame.getHeight() >> 1;

		g.drawImage( boardFrame, offsetX, offsetY, 0 );

		// 绘制要消除的方块, 最多显示5个
		int extraPieces = queue.size();
		if ( extraPieces > 0 )
		{
			// The row is capped at five pieces, but queueX moves half a cell per removal.
			if ( extraPieces > 5 )
			{
				extraPieces = 5;
			}

			if ( matchType != 7 )
			{
				int offx, offy;
				// The position is computed once per queue and then reused. For example, on a 240
				// px screen, 5 pieces of 20 px start at 70; after one removal, 4 pieces centred
				// would start at 80, the same as 70 + 20 / 2.
				if ( queueX == -1 )
				{
					queueX = offx = backWidth - extraPieces * cellWidth >> 1;
					queueY = offy = backHeight - cellHeight >> 1;
				}
				else
				{
					offx = queueX;
					offy = queueY;
				}

				// Types 3 and 5 bounce the whole row.
				if ( hintIndex != -1 && ( matchType == 3 || matchType == 5 ) )
				{
					offy += hintOffset;
				}

				for ( int i = 0; i < extraPieces; i++ )
				{
					int color = ( ( Integer ) queue.elementAt( i ) ).intValue();

					// Types 2, 4 and 6 bounce only the piece at hintIndex.
					if ( hintIndex != -1 && hintIndex == i && ( matchType == 2 || matchType == 4 || matchType == 6 ) )
					{
						g.setClip( offx + i * cellWidth, offy + hintOffset, cellWidth, cellHeight );
						g.drawImage( tileSheet, offx + i * cellWidth - ( color - 1 ) * cellWidth, offy + hintOffset, 0 );
					}
					else
					{
						g.setClip( offx + i * cellWidth, offy, cellWidth, cellHeight );
						g.drawImage( tileSheet, offx + i * cellWidth - ( color - 1 ) * cellWidth, offy, 0 );
					}

					// The type 6 countdown digit is drawn beside the first piece.
					if ( i == 0 && matchType == 6 && countdownStart != 0L )
					{
						drawText( g, offx + i * cellWidth + ( cellWidth - popupCharWidth ) / 2 + popupCharWidth, offy, countdownText, 1, popupCharWidth, popupCharHeight, popupFont );
					}
				}
			}
			else
			{
				int color = ( ( Integer ) queue.elementAt( 0 ) ).intValue();
				int offx, offy;
				if ( queueX == -1 )
				{
					// Type 7 centres the colour name using the current font's metrics.
					queueX = offx = ( backWidth - g.getFont().stringWidth( colorNames[color - 1] ) ) / 2;
					queueY = offy = ( backHeight - g.getFont().getHeight() ) / 2;
				}
				else
				{
					offx = queueX;
					offy = queueY;
				}
				g.setColor( 0xff0000 );
				g.drawString( colorNames[color - 1], offx, offy, 0 );
			}
		}

		/* 绘制当前棋盘 */
		int offx = boardX;
		int offy = boardY;

		GameView.clipToScreen( g );
		g.drawImage( GameView.logic.dialogFrame, offx, offy, 0 );

		// Grid tiles are drawn only in play and during the stage-clear animation.
		if ( state == 0 || state == 4 )
		{
			for ( int i = 0; i < tileGrid.length; i++ )
			{
				for ( int j = 0; j < tileGrid[i].length; j++ )
				{
					int x = offx + j * tileW + offsetXGrid[i][j];
					int y = offy + i * tileH + offsetYGrid[i][j];
					// The cell being replaced by a shuffle is drawn growing from its centre.
					if ( shuffleCells != null && shuffleCells[shuffleIndex][0] == i && shuffleCells[shuffleIndex][1] == j && tileGrid[i][j] > 0 && tileGrid[i][j] <= tileKinds )
					{
						// 正在出现的块逐渐放大
						int tileOffsetX = x + ( tileW - cellWidth >> 1 );
						int tileOffsetY = y + ( tileH - cellHeight >> 1 );
						// The clip shrinks the cell to shuffleWidth/1000 by shuffleHeight/1000
						// pixels, converting from fixed point.
						g.setClip( tileOffsetX + ( cellWidth - shuffleWidth / 1000 >> 1 ), tileOffsetY + ( cellHeight - shuffleHeight / 1000 >> 1 ), shuffleWidth / 1000, shuffleHeight / 1000 );
						g.drawImage( tileSheet, tileOffsetX - ( tileGrid[i][j] - 1 ) * cellWidth, tileOffsetY, 0 );
					}
					else
					{
						// Cell values: 0 empty, 1..tileKinds a plain tile, above 100 a bomb over
						// colour value % 100, and negative values a marker left by a blast.
						int kind = tileGrid[i][j];
						if ( kind > 100 )
						{
							// The bomb sprite is centred on the cell, and the coloured tile is
							// centred on the bomb.
							int tileOffsetX = x - ( bombSprite.getWidth() - tileW >> 1 );
							int tileOffsetY = y - ( bombSprite.getHeight() - tileH >> 1 );
							g.setClip( tileOffsetX, tileOffsetY, bombSprite.getWidth(), bombSprite.getHeight() );
							g.drawImage( bombSprite, tileOffsetX, tileOffsetY, 0 );

							tileOffsetX += bombSprite.getWidth() - cellWidth >> 1;
							tileOffsetY += bombSprite.getHeight() - cellHeight >> 1;
							g.setClip( tileOffsetX, tileOffsetY, cellWidth, cellHeight );
							g.drawImage( tileSheet, tileOffsetX - ( kind % 100 - 1 ) * cellWidth, tileOffsetY, 0 );
						}
						else if ( kind > 0 && kind <= tileKinds )
						{
							int tileOffsetX = x + ( tileW - cellWidth >> 1 );
							int tileOffsetY = y + ( tileH - cellHeight >> 1 );
							g.setClip( tileOffsetX, tileOffsetY, cellWidth, cellHeight );
							g.drawImage( tileSheet, tileOffsetX - ( kind - 1 ) * cellWidth, tileOffsetY, 0 );
						}
						else if ( kind < 0 )
						{
							// dropSprite holds two frames stacked vertically: the upper one for
							// markers above -800 and the lower one after that.
							int squareWidth = dropSprite.getWidth();
							int squareHeight = dropSprite.getHeight() >> 1;
							int tileOffsetX = x + ( tileW - squareWidth >> 1 );
							int tileOffsetY = y + ( tileH - squareHeight >> 1 );
							g.setClip( tileOffsetX, tileOffsetY, squareWidth, squareHeight );
							if ( tileGrid[i][j] < 0 && tileGrid[i][j] > -800 )
							{
								g.drawImage( dropSprite, tileOffsetX, tileOffsetY, 0 );
							}
							else
							{
								g.drawImage( dropSprite, tileOffsetX, tileOffsetY - squareHeight, 0 );
							}

							// Markers fade by 100 per paint. A marker starting at -10 shows the
							// upper frame at -10 through -710, the lower frame at -810 through
							// -1510, and then becomes 0: 8 paints of each frame.
							tileGrid[i][j] -= 100;
							if ( tileGrid[i][j] < -1600 )
							{
								tileGrid[i][j] = 0;
							}
						}
						GameView.clipToScreen( g );
					}

					/* 绘制游标 */
					if ( cursorRow == i && cursorCol == j )
					{
						// The cursor is drawn on top of whatever occupies its cell.
						int cursorX = offx + j * tileW + ( tileW - cellWidth >> 1 );
						int cursorY = offy + i * tileH + ( tileH - cellHeight >> 1 );
						g.drawImage( cursorSprite, cursorX, cursorY, 0 );
					}
				}
			}
		}

		// 绘制正在滑出棋盘的块
		if ( state == 0 && slideEvents.size() > 0 )
		{
			for ( int i = 0; i < slideEvents.size(); i++ )
			{
				int[] slideEvent = ( int[] ) slideEvents.elementAt( i );
				int color = slideEvent[3] % 100;
				switch ( slideEvent[0] )
				{
				case -4:
					{
						// Visible width shrinks as the edge cell's offset returns toward 0. With
						// tileW 20 and cellWidth 16, an offset of -20 shows 16 px and -10 shows 6
						// px.
						int length = -offsetXGrid[slideEvent[1]][slideEvent[2]] - ( tileW - cellWidth );
						if ( length <= 0 )
							length = 0;
						g.setClip( offx + tileW * gridCols + offsetXGrid[slideEvent[1]][slideEvent[2]] + ( tileW - cellWidth >> 1 ), offy + slideEvent[1] * tileH + ( tileH - cellHeight >> 1 ), length, cellHeight );
						g.drawImage( tileSheet, offx + tileW * gridCols + offsetXGrid[slideEvent[1]][slideEvent[2]] + ( tileW - cellWidth >> 1 ) - ( color - 1 ) * cellWidth, offy + slideEvent[1] * tileH + ( tileH - cellHeight >> 1 ), 0 );
						if ( offsetXGrid[slideEvent[1]][slideEvent[2]] == 0 )
						{
							slideEvents.removeElement( slideEvent );
						}
						break;
					}
				case -3:
					{
						// Mirror of the right-edge case for tiles leaving on the left.
						int length = offsetXGrid[slideEvent[1]][slideEvent[2]] - ( tileW - cellWidth );
						if ( length <= 0 )
							length = 0;
						g.setClip( offx + ( tileW - cellWidth >> 1 ), offy + slideEvent[1] * tileH + ( tileH - cellHeight >> 1 ), length, cellHeight );
						g.drawImage( tileSheet, offx + ( tileW - cellWidth >> 1 ) - tileW + offsetXGrid[slideEvent[1]][slideEvent[2]] - ( color - 1 ) * cellWidth, offy + slideEvent[1] * tileH + ( tileH - cellHeight >> 1 ), 0 );
						if ( offsetXGrid[slideEvent[1]][slideEvent[2]] == 0 )
						{
							slideEvents.removeElement( slideEvent );
						}
						break;
					}
				case -2:
					{
						// Same idea vertically for tiles leaving through the bottom.
						int length = -offsetYGrid[slideEvent[1]][slideEvent[2]] - ( tileH - cellHeight );
						if ( length <= 0 )
							length = 0;
						g.setClip( offx + slideEvent[2] * tileW + ( tileW - cellWidth >> 1 ), offy + tileH * gridRows + offsetYGrid[slideEvent[1]][slideEvent[2]], cellWidth, length );
						g.drawImage( tileSheet, offx + slideEvent[2] * tileW + ( tileW - cellWidth >> 1 ) - ( color - 1 ) * cellWidth, offy + tileH * gridRows + ( tileH - cellHeight >> 1 ) + offsetYGrid[slideEvent[1]][slideEvent[2]], 0 );
						if ( offsetYGrid[slideEvent[1]][slideEvent[2]] == 0 )
						{
							slideEvents.removeElement( slideEvent );
						}
						break;
					}
				case -1:
					{
						int length = offsetYGrid[slideEvent[1]][slideEvent[2]] - ( tileH - cellHeight );
						if ( length <= 0 )
							length = 0;
						g.setClip( offx + slideEvent[2] * tileW + ( tileW - cellWidth >> 1 ), offy + ( tileH - cellHeight >> 1 ), cellWidth, length );
						g.drawImage( tileSheet, offx + slideEvent[2] * tileW + ( tileW - cellWidth >> 1 ) - ( color - 1 ) * cellWidth, offy + ( tileH - cellHeight >> 1 ) - tileH + offsetYGrid[slideEvent[1]][slideEvent[2]], 0 );
						if ( offsetYGrid[slideEvent[1]][slideEvent[2]] == 0 )
						{
							slideEvents.removeElement( slideEvent );
						}
						break;
					}
				default:
					break;
				}
			}
		}

		/* 下面绘制移走效果 */
		for ( int i = 0; i < blasts.size(); i++ )
		{
			( ( DanceEffect ) blasts.elementAt( i ) ).draw( g );
		}

		/* 绘制炸弹爆炸效果 */
		if ( bombCell[0] != -1 && exploding )
		{
			// The blast is centred on the bomb's cell in screen coordinates.
			int sx = bombCell[1] * tileW + boardX;
			int sy = bombCell[0] * tileH + boardY;

			// flashSprite is a 3-column by 4-row sheet: the column picks the ring (centre,
			// orthogonal, diagonal) and the row picks the animation frame.
			int frameWidth = flashSprite.getWidth() / 3;
			int frameHeight = flashSprite.getHeight() / 4;

			// Each ring starts two frames after the previous one and plays frames 3 down to 0, two
			// paints each. At blastFrame 5 the centre shows frame 1, the orthogonal ring frame 2
			// and the diagonal ring frame 3.
			if ( blastFrame >= 4 )
			{
				int index = 3 - ( blastFrame - 4 >> 1 );
				if ( index >= 0 )
				{
					drawFlash( g, sx - cellWidth, sy - cellHeight, frameWidth, frameHeight, index, 2 );
					drawFlash( g, sx + cellWidth, sy - cellHeight, frameWidth, frameHeight, index, 2 );
					drawFlash( g, sx + cellWidth, sy + cellHeight, frameWidth, frameHeight, index, 2 );
					drawFlash( g, sx - cellWidth, sy + cellHeight, frameWidth, frameHeight, index, 2 );
				}
			}

			if ( blastFrame >= 2 )
			{
				int index = 3 - ( blastFrame - 2 >> 1 );
				if ( index >= 0 )
				{
					drawFlash( g, sx, sy - cellHeight / 2, frameWidth, frameHeight, index, 1 );
					drawFlash( g, sx - cellWidth / 2, sy, frameWidth, frameHeight, index, 1 );
					drawFlash( g, sx + cellWidth / 2, sy, frameWidth, frameHeight, index, 1 );
					drawFlash( g, sx, sy + cellHeight / 2, frameWidth, frameHeight, index, 1 );
				}
			}

			int index = 3 - ( blastFrame >> 1 );
			if ( index >= 0 )
			{
				drawFlash( g, sx, sy, frameWidth, frameHeight, index, 0 );
			}

			blastFrame++;

			// After 13 paints every ring has finished, so the blast state is cleared.
			if ( blastFrame > 12 )
			{
				bombCell[0] = -1;
				bombCell[1] = -1;
				exploding = false;
				blastFrame = 0;
			}
		}

		/* 绘制连击提示 */
		if ( comboFrame != 0 && comboFrame <= frameRate && comboText != null )
		{
			GameView.clipToScreen( g );
			// The label advances per paint and disappears after frameRate paints.
			comboFrame++;

			// Simple projectile motion. With tileH 30 the start velocity is 10, giving offsets -9,
			// -16, -21, -24, -25, -24, which then hold once gravity is zeroed.
			comboOffset -= comboVelocity - comboGravity / 2;
			comboVelocity -= comboGravity;

			int comboWidth = comboLeft.getWidth() + comboMiddle.getWidth() + comboDigitWidth * comboText.length();

			int drawX = comboX + ( tileW - comboWidth >> 1 );
			int drawY = comboY + comboOffset;

			// Keeps the label fully on screen horizontally.
			if ( ScreenSize.screenWidth - drawX < comboWidth )
			{
				drawX = ScreenSize.screenWidth - comboWidth;
			}
			else if ( drawX < 0 )
			{
				drawX = 0;
			}

			if ( comboVelocity < 0 )
			{
				comboVelocity = 0;
				comboGravity = 0;
			}

			// No label for a single match; the bonus line is hidden while it reads "+0".
			if ( !comboText.equals( "1" ) )
			{
				if ( comboBonusText != null && !comboBonusText.equals( "+0" ) )
				{
					drawText( g, drawX + ( comboWidth >> 1 ), drawY - popupCharHeight, comboBonusText, 2, popupCharWidth, popupCharHeight, popupFont );
				}
				g.drawImage( comboLeft, drawX, drawY, 0 );
				drawX += comboLeft.getWidth();
				drawY += comboLeft.getHeight() - comboMiddle.getHeight() >> 1;
				g.drawImage( comboMiddle, drawX, drawY, 0 );
				drawText( g, drawX + comboMiddle.getWidth(), drawY + ( comboMiddle.getHeight() - comboDigitHeight >> 1 ), comboText, 1, comboDigitWidth, comboDigitHeight, comboDigits );
			}
		}

		/* 绘制飘动的分数 */
		for ( int i = 0; i < popups.size() / 2; i++ )
		{
			// Even entries hold coordinates and the following odd entry holds the text.
			int[] coords = ( int[] ) popups.elementAt( i << 1 );
			String text = ( String ) popups.elementAt( ( i << 1 ) + 1 );
			if ( text.charAt( 0 ) == '-' )
			{
				drawText( g, coords[0], coords[1] - coords[2], text, 2, popupCharWidth, popupCharHeight, minusFont );
			}
			else
			{
				drawText( g, coords[0], coords[1] - coords[2], text, 2, popupCharWidth, popupCharHeight, popupFont );
			}
			// Each popup rises 1 px per paint and is removed once it has risen more than tileH /
			// 3.
			coords[2]++;
			if ( coords[2] > tileH / 3 )
			{
				popups.removeElementAt( ( i << 1 ) + 1 );
				popups.removeElement( coords );
			}
		}
	}

	/**
	 * Draws the shared background, footer and bottom-right corner images.
	 */
	private void drawBackdrop( Graphics g )
	{
		g.drawImage( backdrop, 0, 0, 0 );
		g.drawImage( footer, 0, ScreenSize.screenHeight - footer.getHeight(), 0 );
		g.drawImage( corner, ScreenSize.screenWidth - corner.getWidth(), ScreenSize.screenHeight - corner.getHeight(), 0 );
	}

	/**
	 * 用数字贴图绘制文字, align 为 2 时居中, 为 3 时右对齐
	 */
	private static void drawText( Graphics g, int x, int y, String text, int align, int charWidth, int charHeight, Image font )
	{
		// Glyph strip order is 0-9, then '+', ':' and '-' at glyph indexes 10, 11 and 12.
		if ( text == null )
		{
			return;
		}
		// Align 2 centres on (x, y) in both axes, 3 ends the text at x, and any other value starts
		// it at x.
		if ( align == 2 )
		{
			x -= charWidth * text.length() >> 1;
			y -= charHeight >> 1;
		}
		else if ( align == 3 )
		{
			x -= charWidth * text.length();
		}
		for ( int i = 0; i < text.length(); i++ )
		{
			char ch = text.charAt( i );
			g.setClip( x + i * charWidth, y, charWidth, charHeight );
			if ( ch == '+' )
			{
				g.drawImage( font, x - charWidth * 10, y, 0 );
			}
			else if ( ch == ':' )
			{
				g.drawImage( font, x - charWidth * 11, y, 0 );
			}
			else if ( ch == '-' )
			{
				g.drawImage( font, x - charWidth * 12, y, 0 );
			}
			else
			{
				// Shifts the strip so that the glyph for digit ch lands inside this character's
				// clip.
				g.drawImage( font, x + i * charWidth - ( ch - 48 ) * charWidth, y, 0 );
			}
		}
		GameView.clipToScreen( g );
	}

	/**
	 * Centres one flash frame on the cell whose top-left is (x, y); row picks the frame and col
	 * picks the ring.
	 */
	private void drawFlash( Graphics g, int x, int y, int frameWidth, int frameHeight, int row, int col )
	{
		int flashX = x + ( tileW - frameWidth ) / 2;
		int flashY = y + ( tileH - frameHeight ) / 2;
		g.setClip( flashX, flashY, frameWidth, frameHeight );
		g.drawImage( flashSprite, flashX - col * frameWidth, flashY - row * frameHeight, 0 );
	}

	/**
	 * Advances one frame of the current phase. In play, step() runs before the stored key is
	 * handled, so a queue that emptied last frame has already been refilled.
	 */
	public final void update()
	{
		switch ( state )
		{
		case 0:
			framesSinceCatch++;
			// 超过连击时间则连击归零
			if ( matchType == 6 )
			{
				// A type 6 combo only lapses after the countdown has wrapped to "3" twice without
				// a match.
				if ( countdownStage == 2 && !comboText.equals( "0" ) && framesSinceCatch > comboWindow )
				{
					comboText = "0";
				}
			}
			else if ( !comboText.equals( "0" ) && framesSinceCatch > comboWindow )
			{
				comboText = "0";
			}
			step();
			if ( pendingKey != 1000 )
			{
				switch ( pendingKey )
				{
				case -6:
					// If the shared slide panel is in state 4 or 5, this key switches the panel to
					// 8 or 6 instead of pausing.
					if ( GameView.logic.slideState == 4 )
					{
						GameView.logic.setSlideState( 8 );
						break;
					}
					if ( GameView.logic.slideState == 5 )
					{
						GameView.logic.setSlideState( 6 );
						break;
					}
					state = 3;
					pauseTime = System.currentTimeMillis();
					GameView.logic.setSlideState( 7 );
					GameView.logic.playMusic( false );
					break;
				case -5:
				case Canvas.KEY_NUM5:
					{
						int row = cursorRow;
						int col = cursorCol;
						if ( tileGrid[row][col] > 0 )
						{
							// Selecting a bomb strips its +100 and detonates it over the 3x3 block
							// around it.
							if ( tileGrid[row][col] > 100 )
							{
								bombCell[0] = row;
								bombCell[1] = col;
								tileGrid[row][col] = tileGrid[row][col] - 100;
								negateNeighbours( row, col );
								break;
							}
							boolean matched = false;
							// Types 2 and 4 accept only the queue head; the other types accept any
							// queued colour.
							if ( matchType != 2 && matchType != 4 )
							{
								if ( matchType == 6 )
								{
									// Outside the "0" window a type 6 selection fails and is
									// penalised like a wrong tile. A successful match restarts the
									// countdown while pieces remain.
									if ( countdownText.equals( "0" ) && tryMatch( row, col, true ) )
									{
										matched = true;
										if ( queue.size() != 0 )
										{
											countdownStart = System.currentTimeMillis();
										}
										else
										{
											countdownStart = 0L;
										}
									}
								}
								else
								{
									matched = tryMatch( row, col, false );
								}
							}
							else
							{
								matched = tryMatch( row, col, true );
							}
							// A wrong tile costs 200 points and cancels this round's no-miss
							// bonus.
							if ( !matched )
							{
								addPopup( row, col, 200, false );
								missed = true;
							}
						}
						break;
					}
				case -4:
				case Canvas.KEY_NUM6:
					// Cursor moves wrap around the grid edges.
					cursorCol++;
					if ( cursorCol > gridCols - 1 )
						cursorCol = 0;
					break;
				case -3:
				case Canvas.KEY_NUM4:
					cursorCol--;
					if ( cursorCol < 0 )
						cursorCol = gridCols - 1;
					break;
				case -2:
				case Canvas.KEY_NUM8:
					cursorRow++;
					if ( cursorRow > gridRows - 1 )
						cursorRow = 0;
					break;
				case -1:
				case Canvas.KEY_NUM2:
					cursorRow--;
					if ( cursorRow < 0 )
						cursorRow = gridRows - 1;
					break;
				default:
					break;
				}
				// Only the last key stored before this frame is handled.
				pendingKey = 1000;
			}
			break;
		case 1:
			stateFrames++;
			// The intro lasts 2 * frameRate frames: the banner for the first half and the ready
			// sign for the rest. The play timers start only then.
			if ( stateFrames > 2 * frameRate )
			{
				state = 0;
				startMillis = System.currentTimeMillis();
				timeOfLastMove = startMillis;
			}
			return;
		case 3:
			return;
		case 4:
			if ( clearAnim != null )
			{
				if ( clearAnim.update() )
				{
					fallingOffset -= fallingSpeed;
					// The sign rises once clearAnim reports done, and the result screen opens when
					// it is two sign heights above the top.
					if ( fallingOffset <= -levelUpSign.getHeight() << 1 )
					{
						state = 5;
						matchText = String.valueOf( matchPoints );
						comboBonusText = String.valueOf( comboPoints );
						penaltyText = "-" + penalty;
						timeBonusText = String.valueOf( timeBonus );
						// Total is clamped at 0; saveData then compares it with the stored best.
						int total = matchPoints + comboPoints - penalty + timeBonus;
						if ( total < 0 )
						{
							total = 0;
						}
						saveData( total );
					}
					return;
				}
				break;
			}
			// Tile effects must finish before the board-wide animation is built from the grid.
			if ( blasts.size() != 0 )
			{
				for ( int i = 0; i < blasts.size(); i++ )
				{
					if ( ( ( DanceEffect ) blasts.elementAt( i ) ).update() )
					{
						blasts.removeElementAt( i );
						i--;
					}
				}
				return;
			}
			clearAnim = new DanceEffect( tileGrid );
			return;
		case 5:
			{
				// fallingOffset is reused as a delay counter, starting from the negative value
				// left by the sign.
				if ( fallingOffset < frameRate * 12 / 10 )
				{
					fallingOffset++;
					return;
				}

				// 逐步把各项分数累加到总分
				int bonusScore = 0;
				Random r = new Random();

				// Skipping moves everything left into the total at once, then clears the flag once
				// both match and combo points are zero.
				if ( skipTally )
				{
					if ( matchPoints <= 0 && comboPoints <= 0 )
					{
						skipTally = false;
						break;
					}
					int currentScore = Integer.parseInt( totalText ) + matchPoints + comboPoints - penalty + timeBonus;
					if ( currentScore < 0 )
						currentScore = 0;
					totalText = String.valueOf( currentScore );

					matchPoints = 0;
					comboPoints = 0;
					penalty = 0;
					timeBonus = 0;

					matchText = "0";
					comboBonusText = "0";
					penaltyText = "-0";
					timeBonusText = "0";
				}
				else if ( matchPoints > 0 )
				{
					// Each frame moves one chunk, the power of ten of the shown value, into the
					// total. For example, 4600 match points move 1000 at a time while the text has
					// four digits, then 100 at a time.
					bonusScore = powerOfTen( matchText.length() );
					matchPoints -= bonusScore;
					matchText = countDown( matchPoints, bonusScore, r );
				}
				else if ( comboPoints > 0 )
				{
					bonusScore = powerOfTen( comboBonusText.length() );
					comboPoints -= bonusScore;
					comboBonusText = countDown( comboPoints, bonusScore, r );
				}
				else if ( penalty > 0 )
				{
					// penaltyText starts with '-', so its length is reduced by one before choosing
					// the chunk. The negative chunk lowers the total.
					int decrement = powerOfTen( penaltyText.length() - 1 );
					penalty -= decrement;
					penaltyText = "-" + countDown( penalty, decrement, r );
					bonusScore = -decrement;
				}
				else
				{
					if ( timeBonus <= 0 )
					{
						// Stage had no saved best, so the final total becomes the best shown.
						if ( bestText == null )
						{
							bestText = totalText;
						}
						int scoreStars = starsFor( Integer.parseInt( totalText ) );
						if ( starCount < scoreStars )
						{
							stateFrames++;
							// Stars appear at frameRate * 4 / 5 intervals: with frameRate 20, the
							// first at frame 16, the second at 32 and the third from 48, up to the
							// number the score earns.
							if ( stateFrames >= ( frameRate << 2 ) / 5 && stateFrames < ( 2 * frameRate << 2 ) / 5 )
							{
								if ( scoreStars >= 1 )
								{
									starCount = 1;
									return;
								}
								break;
							}
							if ( stateFrames >= ( 2 * frameRate << 2 ) / 5 && stateFrames < ( 3 * frameRate << 2 ) / 5 )
							{
								if ( scoreStars >= 2 )
								{
									starCount = 2;
									return;
								}
								break;
							}
							if ( stateFrames >= ( 3 * frameRate << 2 ) / 5 && scoreStars >= 3 )
							{
								starCount = 3;
							}
							break;
						}
						return;
					}
					bonusScore = powerOfTen( timeBonusText.length() );
					timeBonus -= bonusScore;
					timeBonusText = countDown( timeBonus, bonusScore, r );
				}

				// Adds exactly the chunk taken, so the total is exact even though the category
				// text shows a jittered value.
				int currentScore = Integer.parseInt( totalText ) + bonusScore;
				if ( currentScore < 0 )
					currentScore = 0;
				totalText = String.valueOf( currentScore );
				return;
			}
		default:
			break;
		}
	}

	/**
	 * 保存关卡成绩并解锁下一关
	 */
	private void saveData( int finalScore )
	{
		// updatedLevel collects pairs of an Integer stage number followed by its int[]{stars,
		// score} for game.saveLevels.
		Vector updatedLevel = new Vector();
		int stageLevel = Integer.parseInt( levelText );
		if ( game.levelStore == null )
		{
			game.levelStore = new ScoreStore();
		}

		// score[1] is treated as the stored best for this stage.
		int[] score = game.levelStore.loadScore( GameConfig.recordName, stageLevel, 2 );
		if ( finalScore > score[1] )
		{
			updatedLevel.addElement( new Integer( stageLevel ) );
			int[] levels = ( int[] ) game.levels.elementAt( stageLevel - 1 );
			levels[0] = starsFor( finalScore );

			// A stored best of 0 means no earlier record, so bestText is left null for the tally
			// to fill in.
			if ( levels[1] == 0 )
			{
				bestText = null;
			}
			else
			{
				bestText = String.valueOf( finalScore );
			}

			levels[1] = finalScore;

			updatedLevel.addElement( levels );
		}
		else
		{
			bestText = String.valueOf( score[1] );
		}

		// Clearing the highest unlocked stage, other than the last, unlocks the next stage with a
		// zeroed record.
		if ( stageLevel >= game.levelCount && stageLevel != game.totalStages )
		{
			game.levelCount++;
			int[] levels = new int[2];

			updatedLevel.addElement( new Integer( stageLevel + 1 ) );
			updatedLevel.addElement( levels );
			game.levels.addElement( levels );

			// Stage labels are laid out row-major with game.cols per row, and the next stage sits
			// at zero-based index stageLevel. With 4 columns, clearing stage 5 labels row 1,
			// column 1.
			int row = stageLevel / game.cols;
			int col = stageLevel % game.cols;
			game.cells[row][col] = String.valueOf( game.levelCount );
		}

		// Saves only when a record was beaten or a stage unlocked.
		if ( updatedLevel.size() > 0 )
		{
			game.saveLevels( updatedLevel );
		}
	}

	/**
	 * Empties every cell without touching offsets, queues or animations.
	 */
	public final void clearGrid()
	{
		for ( int i = 0; i < tileGrid.length; i++ )
		{
			for ( int j = 0; j < tileGrid[i].length; j++ )
			{
				tileGrid[i][j] = 0;
			}
		}
	}

	/**
	 * Stars by total: 10000 or more gives 1, 20000 or more gives 2, 35000 or more gives 3.
	 */
	private static int starsFor( int score )
	{
		if ( score >= 10000 && score < 20000 )
			return 1;
		if ( score >= 20000 && score < 35000 )
			return 2;
		if ( score >= 35000 )
			return 3;
		return 0;
	}

	/**
	 * Runs once per play frame, in order: countdown, bomb timer, offset easing, column hop,
	 * feeding bottom tiles, hint bounce, shuffle, round change, then effect updates.
	 */
	private void step()
	{
		// 倒计时
		if ( countdownStart != 0L )
		{
			// Counts down from countdownSeconds in whole seconds; for example, 1500 ms elapsed
			// shows 2.
			int seconds = countdownSeconds - ( int ) ( System.currentTimeMillis() - countdownStart ) / 1000;
			if ( seconds < 0 )
			{
				seconds = 0;
				// After the "0" second the start time resets, so the next frame reads 3 again and
				// the cycle repeats.
				countdownStart = System.currentTimeMillis();
			}

			if ( seconds != Integer.parseInt( countdownText ) )
			{
				countdownText = String.valueOf( seconds );

				// Reaching "0" opens the selection window: match timing restarts and the hint
				// bounces.
				if ( countdownText.equals( "0" ) )
				{
					timeOfLastMove = System.currentTimeMillis();
					hintIndex = 0;
					hintSpeed = cellHeight / 2;
					hintOffset = 0;
				}
				else if ( countdownText.equals( "3" ) )
				{
					// Each wrap back to "3" counts one missed cycle, capped at 2.
					countdownStage++;
					if ( countdownStage > 2 )
					{
						countdownStage = 2;
					}
				}
			}
		}

		/* 炸弹超时后恢复为普通块 */
		if ( bombTimer != null )
		{
			Countdown effect = bombTimer;
			boolean expired;
			// Inlined expiry check on the timer's fields, restarting its clock when it fires.
			if ( System.currentTimeMillis() - effect.startTime > effect.duration )
			{
				effect.startTime = System.currentTimeMillis();
				effect.elapsed++;
				expired = true;
			}
			else
			{
				expired = false;
			}
			if ( expired )
			{
				// During a blast the bombs are left as they are; the timer is dropped either way.
				if ( !exploding )
				{
					for ( int i = 0; i < tileGrid.length; i++ )
					{
						for ( int j = 0; j < tileGrid[i].length; j++ )
						{
							if ( tileGrid[i][j] > 100 )
								tileGrid[i][j] = tileGrid[i][j] - 100;
						}
					}
					bombCell[0] = -1;
					bombCell[1] = -1;
				}
				bombTimer = null;
			}
		}

		// Becomes true while any cell is still gliding, which holds back the next bottom tile.
		boolean moreRun = false;

		/* 逐步归位 */
		for ( int i = 0; i < gridRows; i++ )
		{
			for ( int j = 0; j < gridCols; j++ )
			{
				offsetYGrid[i][j] = approach( offsetYGrid[i][j], stepParam );
				offsetXGrid[i][j] = approach( offsetXGrid[i][j], stepParam );
				if ( offsetYGrid[i][j] != 0 || offsetXGrid[i][j] != 0 )
					moreRun = true;
			}
		}

		if ( fallingColumn != -1 )
		{
			// Velocity starts at tileH / 2 and drops by speedStep each frame, so the offset first
			// goes negative (upward) and comes back. The hop ends when it returns to 0 or above.
			fallingOffset = fallingOffset - ( fallingSpeed - speedStep / 2 ) - stepParam;

			// Every occupied cell from the bottom up to the first gap in the column shares the
			// offset, so the stack hops together.
			for ( int i = gridRows - 1; i > -1 && tileGrid[i][fallingColumn] != 0; i-- )
			{
				// The bottom cell of the column is the entering tile, so the neighbour it pushed
				// hops instead.
				if ( i == gridRows - 1 )
				{
					if ( fallDirection == 0 )
					{
						if ( fallingColumn > 0 )
						{
							offsetYGrid[i][fallingColumn - 1] = fallingOffset;
						}
					}
					else if ( fallingColumn < gridCols - 1 )
					{
						offsetYGrid[i][fallingColumn + 1] = fallingOffset;
					}
				}
				else
				{
					offsetYGrid[i][fallingColumn] = fallingOffset;
				}
			}
			if ( fallingOffset >= 0 )
			{
				fallingColumn = -1;
			}
			fallingSpeed -= speedStep;
		}

		/* 从下方推入新块 */
		if ( !moreRun && pendingTiles.size() > 0 )
		{
			int[] cell = ( int[] ) pendingTiles.elementAt( 0 );

			// A colour missing from the board takes priority over the tile's random colour.
			if ( spareTiles.size() > 0 )
			{
				cell[1] = ( ( Integer ) spareTiles.elementAt( 0 ) ).intValue();
				spareTiles.removeElementAt( 0 );
			}

			Random r = new Random();
			// One in three each: push the bottom row left with a hop, push the column up, or push
			// the bottom row right with a hop.
			int op = r.nextInt( 3 );

			if ( op == 0 )
			{
				fallingColumn = cell[0];
				fallingSpeed = tileH >> 1;
				fallDirection = 0;
				fallingOffset = 0;
				// The entering tile also starts one cell low, on top of the horizontal offset
				// moveCell gives it.
				offsetYGrid[gridRows - 1][cell[0]] += tileH;
				moveCell( gridRows - 1, cell[0], -3, cell[1] );
			}
			else if ( op == 1 )
			{
				moveCell( gridRows - 1, cell[0], -1, cell[1] );
			}
			else
			{
				fallingColumn = cell[0];
				fallingSpeed = tileH >> 1;
				fallDirection = 2;
				fallingOffset = 0;
				offsetYGrid[gridRows - 1][cell[0]] += tileH;
				moveCell( gridRows - 1, cell[0], -4, cell[1] );
			}

			pendingTiles.removeElementAt( 0 );
		}

		/* 队列跳动提示 */
		if ( matchType >= 2 && matchType <= 6 )
		{
			if ( hintIndex != -1 )
			{
				// Same rise-and-fall motion as the column hop, for the queue hint.
				hintOffset -= hintSpeed - speedStep / 2;
				hintSpeed -= speedStep;

				if ( hintOffset >= 0 )
				{
					hintSpeed = cellHeight / 2;
					hintOffset = 0;

					// Types 3, 5 and 6 bounce once. Types 2 and 4 bounce each piece in turn and
					// then wait for the timeout.
					if ( matchType != 2 && matchType != 4 )
					{
						hintIndex = -1;
						hintTimeout = System.currentTimeMillis();
					}
					else
					{
						hintIndex++;
						if ( hintIndex >= queue.size() )
						{
							hintIndex = -1;
							hintTimeout = System.currentTimeMillis();
						}
					}
				}
			}
			else if ( matchType != 6 && hintTimeout != 0L && ( System.currentTimeMillis() - hintTimeout ) / 1000L > hintDelay )
			{
				// Reached only after more than hintDelay whole seconds; with hintDelay 2 the
				// integer division needs at least 3000 ms.
				hintIndex = 0;
				hintSpeed = cellHeight / 2;
				hintOffset = 0;
			}
		}

		updateShuffle();

		/* 进入下一轮 */
		if ( levelPending )
		{
			roundCount++;
			stateFrames = 0;
			Random r = new Random();
			// An even table length makes each pair equally likely: with 6 entries, draws 0 to 5
			// map to pairs 0, 0, 1, 1, 2, 2.
			int t = r.nextInt( levelTable.length ) / 2;
			matchType = levelTable[t * 2 + 1];
			pieceCount = levelTable[t * 2];

			// The last round is shortened to the matches still needed: target 20 with 18 cleared
			// turns 5 pieces into 2.
			if ( targetCount - clearedCount < pieceCount )
			{
				pieceCount = ( byte ) ( targetCount - clearedCount );
			}

			// New tiles are only queued here, so spawnPieces still chooses from the current board.
			queueDrops();
			spawnPieces( matchType, pieceCount, false );

			shuffleStart = System.currentTimeMillis();
			shuffleCells = null;
			queueX = -1;
			levelPending = false;
			missed = false;
			if ( pieceCount >= 3 )
			{
				bonusEnabled = true;
			}
			else
			{
				bonusEnabled = false;
			}
			levelPending = false;
		}

		// The index steps back after a removal so that the following effect is not skipped.
		for ( int i = 0; i < blasts.size(); i++ )
		{
			if ( ( ( DanceEffect ) blasts.elementAt( i ) ).update() )
			{
				blasts.removeElementAt( i );
				i--;
			}
		}
	}

	/* 长时间无操作时随机替换棋盘上的块 */
	private void updateShuffle()
	{
		// After shuffleDelay seconds with no shuffle running, between 1 and 4 random cells are
		// replaced, one after another.
		if ( shuffleStart != 0L )
		{
			if ( System.currentTimeMillis() - shuffleStart > shuffleDelay * 1000 )
			{
				// 队列中在棋盘上找不到的颜色优先补充
				for ( int i = 0; i < queue.size(); i++ )
				{
					// Compares exact values, so a bomb (colour + 100) does not count as having
					// that colour on the board.
					int cellValue = ( ( Integer ) queue.elementAt( i ) ).intValue();
					search: for ( int j = 0; j < gridRows; j++ )
					{
						for ( int k = 0; k < gridCols; k++ )
						{
							if ( cellValue == tileGrid[j][k] )
							{
								cellValue = -1;
								break search;
							}
						}
					}
					if ( cellValue != -1 )
					{
						spareTiles.addElement( queue.elementAt( i ) );
					}
				}

				Random r = new Random();
				int len = r.nextInt( 4 ) + 1;

				shuffleIndex = 0;
				shuffleCells = new int[len][2];
				for ( int i = 0; i < len; i++ )
				{
					shuffleCells[i][0] = r.nextInt( gridRows );
					shuffleCells[i][1] = r.nextInt( gridCols );
				}

				shuffleWidth = 0;
				shuffleHeight = 0;
				// Zero marks the shuffle as running; the else branch then animates it.
				shuffleStart = 0L;
				shuffleStep( r );
				return;
			}
		}
		else
		{
			if ( shuffleCells == null )
			{
				return;
			}
			// Grows by a tenth of a cell per frame in thousandths of a pixel, so each cell takes
			// 10 frames.
			int increment = cellWidth * 1000 / 10;
			shuffleWidth += increment;
			increment = cellHeight * 1000 / 10;
			shuffleHeight += increment;
			if ( shuffleWidth >= cellWidth * 1000 )
			{
				shuffleIndex++;
				shuffleWidth = 0;
				shuffleHeight = 0;
				// After the last cell, the shuffle ends and the wait restarts.
				if ( shuffleIndex > shuffleCells.length - 1 )
				{
					shuffleIndex = 0;
					shuffleCells = null;
					shuffleStart = System.currentTimeMillis();
					return;
				}
				shuffleStep( null );
			}
		}
	}

	/**
	 * Replaces the current shuffle cell with a spare or random colour. An occupied cell's old tile
	 * is pushed into a random neighbour, shifting that chain or pushing a tile off the board.
	 */
	private void shuffleStep( Random r )
	{
		if ( r == null )
		{
			r = new Random();
		}

		int row = shuffleCells[shuffleIndex][0];
		int col = shuffleCells[shuffleIndex][1];

		// Any non-zero value, including a blast marker, counts as occupied and is pushed.
		if ( tileGrid[row][col] != 0 )
		{
			int cellValue = tileGrid[row][col];
			if ( spareTiles.size() > 0 )
			{
				tileGrid[row][col] = ( ( Integer ) spareTiles.elementAt( 0 ) ).intValue();
				spareTiles.removeElementAt( 0 );
			}
			else
			{
				tileGrid[row][col] = r.nextInt( tileKinds ) + 1;
			}

			// 原来的块被挤向随机方向
			int direction = r.nextInt( 4 );
			// Directions 0 to 3 push left, up, right and down.
			if ( direction == 0 )
			{
				moveCell( row, col - 1, -3, cellValue );
				return;
			}
			if ( direction == 1 )
			{
				moveCell( row - 1, col, -1, cellValue );
				return;
			}
			if ( direction == 2 )
			{
				moveCell( row, col + 1, -4, cellValue );
				return;
			}
			moveCell( row + 1, col, -2, cellValue );
			return;
		}

		// An empty cell is simply filled.
		if ( spareTiles.size() > 0 )
		{
			tileGrid[row][col] = ( ( Integer ) spareTiles.elementAt( 0 ) ).intValue();
			spareTiles.removeElementAt( 0 );
			return;
		}
		tileGrid[row][col] = r.nextInt( tileKinds ) + 1;
	}

	/* 向 0 靠近 offset, 不越过 0 */
	private static int approach( int amount, int offset )
	{
		// Moves amount toward 0 by offset without crossing it: (7, 3) gives 4, (2, 3) gives 0,
		// (-5, 3) gives -2.
		if ( amount > 0 )
		{
			amount -= offset;
			if ( amount < 0 )
				amount = 0;
		}
		else if ( amount < 0 )
		{
			amount += offset;
			if ( amount > 0 )
				amount = 0;
		}
		return amount;
	}

	/**
	 * Adds a floating score at the centre of the cell. Bonus points go to matchPoints with a '+'
	 * text; otherwise they go to penalty with a '-' text.
	 */
	private void addPopup( int row, int col, int points, boolean bonus )
	{
		int[] coords = new int[3];
		coords[0] = boardX + tileW * col + ( tileW >> 1 );
		coords[1] = boardY + tileH * row + ( tileH >> 1 );
		popups.addElement( coords );

		if ( bonus )
		{
			matchPoints += points;
			popups.addElement( "+" + points );
			return;
		}
		penalty += points;
		popups.addElement( "-" + points );
	}

	/**
	 * Display value for the tally: value minus a random amount below offset / 10, clamped at 0.
	 * For example, 3600 with offset 1000 shows 3501 to 3600; the real counters are unaffected.
	 */
	private static String countDown( int value, int offset, Random r )
	{
		int currentScore;
		if ( offset >= 10 )
		{
			currentScore = value - r.nextInt( offset / 10 );
		}
		else
		{
			currentScore = value;
		}

		if ( currentScore < 0 )
			currentScore = 0;

		return String.valueOf( currentScore );
	}

	/**
	 * Returns 10 to the power length - 1, or 1 for length 1 or less; length 4 gives 1000.
	 */
	private static int powerOfTen( int length )
	{
		int offset = 1;
		for ( int i = 1; i < length; i++ )
		{
			offset *= 10;
		}
		return offset;
	}

	/**
	 * Handles a key press. During play it only stores the key for update(); in the pause menu and
	 * on the result screen it acts at once; in states 1 and 4 it is ignored.
	 */
	public final void keyPressed( int key )
	{
		if ( state == 0 )
		{
			pendingKey = key;
			return;
		}

		if ( state != 6 && state != 5 )
		{
			if ( state == 3 )
			{
				switch ( key )
				{
				case -6:
					{
						// Resuming shifts both timers by the paused span, so pause time counts
						// neither against the time bonus nor against match speed.
						state = 0;
						long span = System.currentTimeMillis() - pauseTime;
						startMillis += span;
						timeOfLastMove += span;
						GameView.logic.playMusic( true );
						break;
					}
				case -5:
				case Canvas.KEY_NUM5:
					switch ( menuIndex )
					{
					case 0:
						reset();
						return;
					// Leaves the stage for another screen; pendingExit marks this board as being
					// left.
					case 1:
						pendingExit = true;
						GameView.logic.savedSelection = GameView.logic.selection;
						GameView.logic.loadResources( 4 );
						GameMID.gameView.state = 0;
						GameView.logic.state = 2;
						return;
					// Opens the scrolling instructions inside the dialog frame, inset by half the
					// help padding on each side.
					case 2:
						{
							pendingExit = true;
							GameTexts gt = new GameTexts();
							GameView.logic.textBox = new ScrollText( gt.instructions, GameView.logic.dialogX + ( GameConfig.pauseHelpPadding >> 1 ), GameView.logic.dialogY + ( GameConfig.pauseHelpPadding >> 1 ), GameView.logic.dialogFrame.getWidth() - GameConfig.pauseHelpPadding, GameView.logic.dialogFrame.getHeight() - GameConfig.pauseHelpPadding, MenuScreen.font );
							GameMID.gameView.state = 0;
							GameView.logic.state = 3;
							return;
						}
					case 3:
						exitToMenu();
						break;
					default:
						break;
					}
					return;
				case -2:
				case Canvas.KEY_NUM8:
					menuIndex++;
					if ( menuIndex > 3 )
					{
						menuIndex = 0;
						return;
					}
					break;
				case -1:
				case Canvas.KEY_NUM2:
					menuIndex--;
					if ( menuIndex < 0 )
					{
						menuIndex = 3;
						return;
					}
					break;
				default:
					break;
				}
			}
			return;
		}

		// 第一次按键跳过计分动画
		if ( matchPoints > 0 && !skipTally )
		{
			// The first press while match points are still counting skips the tally; further
			// presses do nothing until it finishes.
			skipTally = true;
			return;
		}
		if ( skipTally )
		{
			return;
		}

		switch ( key )
		{
		case -7:
			{
				// After the final stage, next-stage returns to the menu instead.
				if ( Integer.parseInt( levelText ) >= game.totalStages )
				{
					exitToMenu();
					return;
				}
				int next = Integer.parseInt( levelText ) + 1;
				// The level table and target are loaded before reset(), which respawns from them.
				loadLevel( next );
				levelText = String.valueOf( next );
				reset();
				break;
			}
		case -6:
			exitToMenu();
			return;
		default:
			break;
		}
	}

	/**
	 * Stops the music and hands control to the menu screen of the shared view.
	 */
	private static void exitToMenu()
	{
		GameView.logic.playMusic( false );
		GameMID.gameView.subState = 1;
		GameMID.gameView.state = 12;
	}

	/**
	 * Matches the tile at (row, col) against the queue. With constraint set, only the head counts;
	 * otherwise the first equal entry is taken. On a match the entry leaves the queue and the tile
	 * is removed with scoring.
	 */
	private boolean tryMatch( int row, int col, boolean constraint )
	{
		int kind = tileGrid[row][col];
		if ( kind > 0 )
		{
			if ( !constraint )
			{
				for ( int i = 0; i < queue.size(); i++ )
				{
					// Exact comparison, so a bomb value never matches here.
					if ( kind == ( ( Integer ) queue.elementAt( i ) ).intValue() )
					{
						queue.removeElementAt( i );
						removeTile( row, col, i );
						return true;
					}
				}
				return false;
			}
			// 必须按顺序消除队首
			if ( kind == ( ( Integer ) queue.elementAt( 0 ) ).intValue() )
			{
				// Needs a non-empty queue; step() refills an emptied queue before any key is
				// handled.
				queue.removeElementAt( 0 );
				removeTile( row, col, 0 );
				return true;
			}
		}

		return false;
	}

	private void removeTile( int row, int col, int pos )
	{
		// Speed of this match, measured from the previous match or from the countdown reaching 0.
		long time = System.currentTimeMillis() - timeOfLastMove;

		// Score curve: 1000 up to a quarter of stallTime, 200 from stallTime on, and linear in
		// between. With scoreTime 30 (3000 ms), 1875 ms gives 200 + 800 - 800 * 1125 / 2250 = 600.
		int stallTime = scoreTime * 100;

		int totalScore = 1000;

		// Type 6 scores 1000 minus the delay since "0" appeared; tapping after 350 ms gives 650.
		if ( matchType == 6 )
		{
			totalScore = ( int ) ( 1000 - time );
		}
		else if ( time > stallTime / 4 )
		{
			if ( time >= stallTime )
			{
				totalScore = 200;
			}
			else
			{
				totalScore = ( int ) ( 200 + ( 800 - 800 * ( time - stallTime / 4 ) / ( stallTime * 3 / 4 ) ) );
			}
		}

		System.out.println( "分数:" + totalScore + "time:" + stallTime + "所用时间:" + time );
		System.out.println( "步伐是多少:" + framesSinceCatch );

		addPopup( row, col, totalScore, true );

		// 连击提示
		comboX = boardX + tileW * col;
		comboY = boardY + tileH * row;
		comboFrame = 1;
		comboOffset = 0;
		// combo holds the count before this match. Only the second match in a row (combo 1) leaves
		// comboBonusText unchanged; combo 0 writes "+0".
		int combo = Integer.parseInt( comboText );
		comboText = String.valueOf( combo + 1 );
		if ( combo != 1 )
		{
			// Combo bonus is a fifth of the score per earlier match, capped at 4000: at combo 2
			// with 1000 points it is 400.
			int comboBonus = totalScore * combo / 5;
			if ( comboBonus > 4000 )
			{
				comboBonus = 4000;
			}
			comboPoints += comboBonus;
			comboBonusText = "+" + comboBonus;
		}
		comboGravity = 2;
		// Start speed chosen so that the label rises roughly one cell height.
		comboVelocity = ( int ) Math.sqrt( 2 * comboGravity * tileH );

		timeOfLastMove = System.currentTimeMillis();
		framesSinceCatch = 0;
		countdownStage = 0;

		// Captures where the matched piece was drawn before the row position is adjusted.
		int oldDrawX = queueX;
		if ( queue.size() == 0 )
		{
			// An emptied queue starts a new round on the next step.
			levelPending = true;
			if ( bonusEnabled && !missed )
			{
				// 一轮内没有失误的奖励
				int posX = ScreenSize.screenWidth - boardFrame.getWidth() >> 1;
				int posY = boardY - boardFrame.getHeight() >> 1;

				int[] coords = new int[3];
				// The bonus popup is placed near the right edge of the board frame, at four fifths
				// of its height, and pays three times this match's score.
				coords[0] = ScreenSize.screenWidth - posX - ( String.valueOf( totalScore ).length() + 2 ) * popupCharWidth;
				coords[1] = posY + ( boardFrame.getHeight() << 2 ) / 5;
				popups.addElement( coords );
				int partialScore = totalScore * 3;
				matchPoints += partialScore;
				popups.addElement( "+" + partialScore );
			}
			queueX = -1;
		}
		else
		{
			// Shifts the row by half a cell so that the remaining pieces stay centred.
			queueX += cellWidth >> 1;
		}

		DanceEffect e;
		// The effect starts at the matched queue piece's position with one of two random styles;
		// it must be built before the cell is zeroed.
		if ( GameView.logic.getRandom().nextInt( 2 ) == 0 )
		{
			e = new DanceEffect( tileGrid[row][col], row, col, oldDrawX + pos * cellWidth, queueY, ( byte ) 1 );
		}
		else
		{
			e = new DanceEffect( tileGrid[row][col], row, col, oldDrawX + pos * cellWidth, queueY, ( byte ) 2 );
		}

		tileGrid[row][col] = 0;
		blasts.addElement( e );

		clearedCount++;

		// Stage cleared: the hop stops and the hop fields are reused for the level-up sign, which
		// starts at 2/5 of the screen height and moves a tenth of that per frame.
		if ( clearedCount >= targetCount )
		{
			state = 4;
			fallingColumn = -1;

			fallingOffset = ( ScreenSize.screenHeight << 1 ) / 5;
			fallingSpeed = fallingOffset / 10;

			// Converts startMillis to elapsed play time minus a 10 s allowance, clamped at 0.
			startMillis = System.currentTimeMillis() - startMillis - 10000L;
			if ( startMillis < 0L )
			{
				startMillis = 0L;
			}
			// Time bonus falls linearly from 20000 at 10 s or less to 0 at 130 s; 70 s of play
			// gives 20000 * 60000 / 120000 = 10000.
			if ( startMillis < 120000L )
			{
				// 时间奖励
				timeBonus = ( int ) ( 20000L * ( 120000L - startMillis ) / 120000L );
				return;
			}
			timeBonus = 0;
		}
	}

	/* 炸弹: 消除或标记周围 3x3 范围内的块 */
	private void negateNeighbours( int row, int col )
	{
		// Marks the blast as running, which keeps the bomb timer from reverting tiles and keeps
		// spawnPieces from placing a new bomb.
		exploding = true;
		for ( int i = 0; i < 3; i++ )
		{
			for ( int j = 0; j < 3; j++ )
			{
				// Covers the 3x3 block around the bomb, skipping cells off the grid.
				if ( row + i - 1 >= 0 && row + i - 1 < gridRows && col + j - 1 >= 0 && col + j - 1 < gridCols )
				{
					// Wanted tiles are removed and scored as matches. Other tiles become negative
					// markers worth 200 points each, and drawBoard fades them to empty.
					if ( tileGrid[row + i - 1][col + j - 1] > 0 && !tryMatch( row + i - 1, col + j - 1, false ) )
					{
						tileGrid[row + i - 1][col + j - 1] = -tileGrid[row + i - 1][col + j - 1];
						addPopup( row + i - 1, col + j - 1, 200, true );
					}
				}
			}
		}
	}
}
