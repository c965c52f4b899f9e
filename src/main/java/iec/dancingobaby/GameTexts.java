/*
 * Builds, at construction, the two texts the game displays. The about text joins the MIDlet-Name
 * and MIDlet-Version application properties with fixed credit lines, and the instructions text is
 * a fixed help page.
 */
package iec.dancingobaby;

/**
 * 游戏文本类
 * 负责管理游戏中的文本内容
 */
public final class GameTexts {
	/**
	 * Multi-line text separated by "\n".
	 */
	String aboutText; // 关于信息文字
	String instructions; // 游戏操作说明文字

	public GameTexts() {
		// If a property is missing, getAppProperty returns null, which both String.valueOf and
		// StringBuffer.append turn into the text "null".
		aboutText = new StringBuffer(String.valueOf(GameMID.instance.getAppProperty("MIDlet-Name"))).append(" v").append(GameMID.instance.getAppProperty("MIDlet-Version")).append("\n").append("Copyright, 2012\n").append("Northwind Play Studio\n").append("www.studio.example\n").append("All rights reserved.\n").append("For feedback:\n").append("feedback@studio.example").toString();
		// Paragraphs and headings are separated only by newline characters.
		instructions = "The lovely bubbly Octopuses are learning to dance. Join the fun! Catch the desired Bubbles as they move around! Simple? Maybe not. Watch your timing, sequence and speed. And remember, a wrongful try loses points. Warning! = the challenge can be addictive!\n\nInstructions:\n\nCatch the Bubbles in the grid as they are indicated in the top of screen.\nAs the Bubble appears on top, just select the same Bubble in grid below to make the \u201cCatch\u201d.  Sometimes the catch needs to be done by the indicated timing and sequence.\nWatch out for the glowing Bubbles that would give extra points.\nNote that each wrong try loses points.\nBonus points are also awarded for quick, successive right catch without mistakes in between.\nYou total score is rated for each level to get 1 to 3 stars. Try to get 3 stars for all levels!\nEnjoy!\nControls:\nUp(2), Down(8), (4), Right(6) keys move the selector, press \u201cFire\u201d button to make the selection. For touch phones, just tap the Bubble to select.\n";
	}
}
