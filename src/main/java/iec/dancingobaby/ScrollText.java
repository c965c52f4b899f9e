/*
 * Text panel that word-wraps a string to a fixed width once, at construction, and then paints the
 * lines centred inside a clipped box with vertical scrolling. The constructor computes the wrapped
 * lines and the largest scroll offset; scroll keeps the offset within 0..maxScroll, and paint
 * draws starting from that offset.
 */
package iec.dancingobaby;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Textbox控件类
 *
 * 显示文本的控件即一个文件框，可以进行滚动属性的设置 
 */
public final class ScrollText {
	private String text;
	private Vector lines = new Vector();
	private Font font;
	private int lineHeight;
	private int x, y;
	private int width, height;
	private int scrollOffset = 0;
	private int maxScroll = 0;
	
	/**
	 * 生成TextBox
	 * @param text.显示的字符
	 * @param x.显示的文件框的x坐标
	 * @param y.显示的文件框的y坐标
	 * @param width.显示的文件框的顶边的宽度 
	 * @param height.显示的文件框的右边高度 
	 * @param font.显示的文件所用的字体
	 */
	public ScrollText(String text, int x, int y, int width, int height, Font font)
	{
		//文件内容
	    this.text = text;
	    //内容的字体
		this.font = font;
		//字体的行高度
		this.lineHeight = font.getHeight() + 2;
		
		this.x = x;
		this.y = y;
		this.width  = width;
		this.height  = height;
		//将现有文件 进行 适应目前 文件框的 显示属性的分割
		this.lines = wrapLines(this.text, this.font, this.width, " ");
		
		// maxScroll is how far the text runs past the box: 10 lines of 20 px in a 150 px box give
		// 200 - 150 = 50, and text that fits gives 0.
		this.maxScroll = lines.size()* lineHeight - height;
		if(maxScroll < 0)
			maxScroll = 0;
	}

	
	
	/**
	 * Paints the text control.
	 */
	public final void paint(Graphics g) {
		// 设置显示区域
		g.setClip(x, y, width, height);

		if (scrollOffset > maxScroll)
			scrollOffset = maxScroll;
		if (scrollOffset < 0)
			scrollOffset = 0;
		
		Font origFont = g.getFont();
		g.setFont(font);
		// 绘制文字
		int dy = y - scrollOffset;
		// Text shorter than the box is centred vertically and ignores scrollOffset: 3 lines of 20
		// px in a 150 px box start at y + 45.
		if(height > lines.size()* lineHeight)
			dy = y + (height - lines.size()* lineHeight) / 2;
		for (int i = 0; i < lines.size(); i++)
		{
			// Lines whose bottom is still above the box top are skipped, and drawing stops once
			// the next line would start below the box bottom.
			if (dy + font.getHeight() > y)
			{
				String line = (String) lines.elementAt(i);
				int width = font.stringWidth(line);
				g.drawString(line, x + (this.width - width) / 2, dy, 0);
			}
			dy += lineHeight;
			if (dy > y + height)
				break;
		}
		// Only the font is restored; the clip set above stays on g.
		g.setFont(origFont);
	}

	/**
	 * Scrolls the text control (up == positive offset, down == negative offset).
     */
	public final void scroll(int offset) {
		scrollOffset += offset;
		if (scrollOffset > maxScroll)
			scrollOffset = maxScroll;
		if (scrollOffset < 0)
			scrollOffset = 0;
	}

	/**
	 * 根据控件的width属性（欲分割为一行的最大长度）将text分割成一行一行
	 *
	 * @param text 现有文本
	 * @param font 文本的字体
	 * @param width 文本分割的约束宽度
	 * @param before 可以在其后断行的字符
	 * 
	 * @return Vector
	 */
	private static Vector wrapLines(String text, Font font, int width, String before)
	{
		Vector lines = new Vector();
	    String str = text;
	    // start carries the previous line's length as the first guess for the next line, so
	    // uniform text needs few width checks.
	    int start = 1;
	    int tmp;
	    

	    try{
	    while( !str.equals("") )
		{

			// A newline ends the line when the text before it fits. A newline at index 0 gives tmp
			// 0, which adds an empty line, and the newline is then stripped below.
			if( ((tmp = str.indexOf("\n")) > 0) && (font.stringWidth(str.substring(0,tmp)) > width))
				tmp = -1;

			if ( tmp == -1 )
			{
				//start是上一行的长度，用作起始的猜测值
				if( start > str.length() && font.stringWidth(str) <= width)
					tmp = str.length();
			   else
			   {
				   tmp = Math.min(start, str.length());
				   int direction = 1;
				   if(font.stringWidth(str.substring(0, tmp)) > width){
					   // 起始点大于约束宽度，所以步长向前回移
					   direction = -1;
				   }
				   // Moves tmp one character at a time, growing or shrinking, until the prefix
				   // fits but one more character would not, or the end of the string is reached.
				   if (tmp < str.length() || direction < 0) 
				   {
					   // 直到当前长度不超过约束而多一个字符就超过约束时终止
					   while((font.stringWidth(str.substring(0, tmp)) > width)||(font.stringWidth(str.substring(0, tmp+1)) <= width))
				       {
					       tmp += direction;
					       if (tmp == str.length())
					    	   break;
				       }
				   }
			   }

			   // Backs up to just after the last break character, so the space ends the current
			   // line: for "ab cd" cut at "ab c", tmp goes from 4 to 3 and the line is "ab ". With
			   // no break character the width-based cut is kept.
			   if ( !before.equals("") && tmp < str.length() )
			   {
				   // 向前寻找可以断行的字符
				   int ltmp = tmp;
				   boolean found = false;
				   do
				   {
					   if (before.indexOf( str.substring(tmp-1,tmp)) != -1)
					   {
						   found = true;
						   break;
					   }
				   } while (--tmp != 0);
				   if (!found)
					   // 找不到断行字符时保留原来的位置
					   tmp = ltmp;
			   }
			}
			start = tmp;
			lines.addElement(str.substring(0,tmp));
			if (tmp == str.length()){
				str = "";
			}
			else
			{
				str = str.substring(tmp);
				// A newline right after the cut is consumed so it does not start the next line.
				if (str.substring(0,1).equals("\n"))
				{
					str = str.substring(1);
				}
			}
		}
	    }
	    catch(Exception e)
	    {
	    	// Any exception stops wrapping, and the lines collected so far are returned.
	    	System.out.println("wrapLines:" + e);
	    }

		return lines;
	}

}
