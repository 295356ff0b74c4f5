/*
 * Captures seven appearance properties of a JButton with copy and writes them onto a button with
 * cover, so a style taken from one button can be restored later or applied to another. copy must
 * run before cover, otherwise cover applies a null font, colours and border and false flags.
 */
package com.pelvivo;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.border.Border;

/**
 * JButton 样式类
 */
public class JButtonStyle {

	public java.awt.Font font;
	public Color foreground ;
	public Color background ;
	public Border border;
	public boolean isBorderPainted;
	public boolean isFocusPainted;
	public boolean isContentAreaFilled;
	
	public void copy(JButton button) {		
		font = button.getFont();
		foreground = button.getForeground();
		background = button.getBackground();
		border = button.getBorder();
		isBorderPainted = button.isBorderPainted();
		isFocusPainted = button.isFocusPainted();
		isContentAreaFilled = button.isContentAreaFilled();
	}	

	public void cover(JButton button) {
		button.setFont(font);
		button.setForeground(foreground);
		button.setBackground(background);
		button.setBorder(border);
		button.setBorderPainted(isBorderPainted);
		button.setFocusPainted(isFocusPainted);
		button.setContentAreaFilled(isContentAreaFilled);		
	}
}
