import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RegistrationCanvas extends Canvas
{

	private static final int VISIBLE_LISTITEMS = 5;			// Number of list items visible at once
	private static final long ANIMATION_DELTA = 200;		// Repaint interval in milliseconds
	private static final String EOL_INDICATOR = "|";		// Line break marker within texts

	private DemoWrapper midlet;							// The MIDlet instantiating this class
	
	private int screenWidth;									// Width of the screen
	private int screenHeight;								// Height of the screen
	private int footerY;										// Y coordinate of the footer
	
	private Image backgroundImage;							// The background image drawn on every screen
	private Image bannerImage;								// The banner image drawn at the top of every screen
	private Image screenshotImage;							// The screenshot displayed on the info screen

	private Image whiteButtonImage;							// White button image
	private Image blueButtonImage;							// Blue button image

	private Font titleFont;
	private Font bodyFont;
	private Font smallFont;


	private Timer timer;									// Timer for screen repaints

	private int listOffset;									// Number of the first list item to display
	private int selectedIndex;							// Index of the selected item
	private int listSize;									// Size of the list

	private boolean scrollable;							// Indicates whether the current text can be scrolled
	private int textOffset;								// First line to be drawn
	private int visibleLines;							// Number of lines to be displayed 
	private int lineCount;								// Line count, also used to calculate the total line count when scrolling
	
	private String selectedCountry;						// Country selected by the user

	private int screenState;								// Contains the ID of the currently displayed screen
	
	private Object screenData;							// Data object for the screen (if any)
	private int previousState;							// Contains the ID of the previous screen state (for navigating the Back soft key)

	private String message4;								// Contains the message for the processing screen (screen #4)
	private String message6;								// Contains the message for screen #6
	private String message10;								// Contains the message for the request SMS screen (screen #10)

	private StringBuffer serialInput;					// Contains the serial entered by the user

	private boolean serialError = false;				// Flag set to true if the post-purchase dialog failed because the user entered the wrong serial number
	
	private static long lastAnimationTime = 0;
	private static int animationFrame = -1;
	
	// Constructor
	public RegistrationCanvas()
	{
		super();
		setFullScreenMode(true);
	}

	public final void paint(Graphics graphics)
	{
		try
		{
			int color;
			String id = null;
			
			// Background color
			color = 0xFFFFFF;
									
			// Draw background rectangle
			graphics.setColor(color);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			
			// Draw the background image
			graphics.drawImage(backgroundImage, screenWidth/2, screenHeight/2, Graphics.VCENTER|Graphics.HCENTER);
			
			// Draw the banner image
			graphics.drawImage(bannerImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			
			// Draw the proper screen according to the internal state
			switch (screenState)
			{
				// Registration screen
				case 0: 
					// Print a register message
					drawCenteredText(graphics,
						ResourceStrings.strings[1] + " " + ResourceStrings.strings[2],
						bodyFont);
					
					// Print appropriate command strings
					drawSoftKeys(graphics, ResourceStrings.strings[36], ResourceStrings.strings[32]);
					break;
					
				// Country selection screen
				case 1:
					// Print select country message
					graphics.setColor(0xFFFFFF);
					graphics.drawString(ResourceStrings.strings[3], screenWidth/2, 60, Graphics.TOP|Graphics.HCENTER);
					
					// Draw country select overlay
					drawList(graphics, 90, midlet.getCountries(), selectedIndex);

					// Print soft key commands
					drawSoftKeys(graphics, ResourceStrings.strings[36], ResourceStrings.strings[35]);
					
					break;
				
				// Screen showing only the soft keys
				case 2: 
					// Print appropriate command strings
					drawSoftKeys(graphics, ResourceStrings.strings[36], ResourceStrings.strings[35]);
					
					break;
					
				// Product info screen
				case 3: 
					int topOffset = 60;
					int offset;

					// Print product title
					graphics.setFont(titleFont);
					graphics.setColor(0xFFFFFF);
					graphics.drawString(ResourceStrings.strings[0], 10, 60, Graphics.TOP|Graphics.LEFT);
					
					topOffset += graphics.getFont().getHeight();
					
					graphics.setFont(bodyFont);
					graphics.setColor(0xFFFFFF);
					graphics.drawString(midlet.getPrice(selectedCountry), 10, topOffset, Graphics.TOP|Graphics.LEFT);
					
					// Draw the screenshot
					graphics.setColor(0x040D1B);
					graphics.fillRect(this.screenWidth - 10 - this.screenshotImage.getWidth() + 5, 64, this.screenshotImage.getWidth(), this.screenshotImage.getHeight() + 1);
					graphics.setColor(0xFFFFFF);
					graphics.drawRect((this.screenWidth - 10 - this.screenshotImage.getWidth()) - 1, 59, this.screenshotImage.getWidth() + 1, this.screenshotImage.getHeight() + 1);
					graphics.drawImage(screenshotImage, this.screenWidth - 10, 60, Graphics.TOP|Graphics.RIGHT);
					
					// Show instruction string
					String instructionString = ResourceStrings.strings[6];
					instructionString += " " + ResourceStrings.strings[2];

					topOffset = 60 + this.screenshotImage.getHeight() + 15;
					
					offset = this.screenshotImage.getHeight();
					
					drawWrappedText(graphics, instructionString, topOffset, smallFont);
					
					// Print appropriate command strings
					drawSoftKeys(graphics, ResourceStrings.strings[36], ResourceStrings.strings[32]);
					
					break;
				
				// Processing screen
				case 4:
					// Draw progress overlay
					drawProgressScreen(graphics, ResourceStrings.strings[7], message4);
					
					// Draw soft key commands
					drawSoftKeys(graphics, ResourceStrings.strings[39], "");
					
					break;
					
				// SMS sending screen
				case 5:
					// Get transaction information
					id = ResourceStrings.format(14,
						new String[] { midlet.getPrice(midlet.country), serialInput.toString() });
					id += "||" + ResourceStrings.format(20,
						new String[] { "customercare@publisher.example" });
					
					drawWrappedText(graphics, id, 60, bodyFont);
					
					// Draw soft key and instruction commands
					drawSoftKeys(graphics, ResourceStrings.strings[36], "");
					
					break;

				// Success screen
				case 6:
					drawCenteredText(graphics, message6, smallFont);

					// Draw soft key commands
					drawSoftKeys(graphics, ResourceStrings.strings[36], "");
					
					break;
					
				// Manual purchase instruction screen
				case 7:
					String postInstruction = 
						((DemoWrapper.billingMode == 1 || DemoWrapper.billingMode == 3) ? 
							ResourceStrings.strings[19] :
							ResourceStrings.strings[18]);
					
					String smsInstruction;
					
					if(selectedCountry == null) {
						smsInstruction = postInstruction + "||" + ResourceStrings.format(20, new String[] { "customercare@publisher.example" });
					} else if(midlet.getRequestCode(selectedCountry).equals("")) {
						smsInstruction = postInstruction + "||" + ResourceStrings.format(20,
							new String[] { midlet.getShortCode(selectedCountry) });
					} else {
						smsInstruction = postInstruction + "||" + ResourceStrings.format(21,
							new String[] { midlet.getShortCode(selectedCountry), midlet.getRequestCode(selectedCountry) });
					}
					
					graphics.setColor(0xFFFFFF);
					graphics.drawString(ResourceStrings.strings[17], screenWidth/2, 60, Graphics.TOP|Graphics.HCENTER);
					
					offset = 60 + graphics.getFont().getHeight();
					drawWrappedText(graphics, smsInstruction, offset, smallFont);
										
					// Draw soft key commands
					drawSoftKeys(graphics, ResourceStrings.strings[37], "");
					
					break;
				
				// SMS error screen
				case 8:
					if (DemoWrapper.billingMode == 0)
						drawWrappedText(graphics, ResourceStrings.strings[11], 60, bodyFont);
					else if (DemoWrapper.billingMode == 1 || DemoWrapper.billingMode == 3)
						drawWrappedText(graphics, ResourceStrings.strings[12], 60, bodyFont);					
					
					// Draw soft key commands
					drawSoftKeys(graphics, ResourceStrings.strings[36], ResourceStrings.strings[32]);
					
					break;
					
				// Question screen
				case 9:
					drawCenteredText(graphics, ResourceStrings.strings[13], smallFont);
					
					// Show soft key commands
					drawSoftKeys(graphics, ResourceStrings.strings[34], ResourceStrings.strings[33]);
					
					break;
					
				// SMS request screen
				case 10:
					int smsRem = midlet.getSmsCount(midlet.country) - midlet.getSmsRemaining() + 1;
					
					String prefix;
					if (message10 == null) prefix = "";
					else prefix = message10 + "||";
					
					String question = ResourceStrings.format(23,
						new String[] { String.valueOf(midlet.getSmsCount(midlet.country)), String.valueOf(smsRem),
						               String.valueOf(midlet.getSmsCount(midlet.country)) });

					drawCenteredText(graphics, prefix + question, smallFont);

					// Show soft key commands
					drawSoftKeys(graphics, ResourceStrings.strings[34], ResourceStrings.strings[33]);
					
					break;
					
				// Serial number entry screen (post-purchase)
				case 11:
					final String activationString = "12345678";
					graphics.setColor(0xFFFFFF);
					graphics.setFont(smallFont);
					
					int offsetY = 60 + (2 * smallFont.getHeight());
					final int panelWidth = smallFont.stringWidth(activationString) + 40;				// The panel is slightly wider than the text
					final int panelHeight = 2 * smallFont.getHeight();
					final int panelXOffset = (screenWidth/2) - (smallFont.stringWidth(activationString)/2);
					final int panelYOffset = offsetY + (smallFont.getHeight()/2);
					
					graphics.drawString(ResourceStrings.strings[28], screenWidth/2, 60, Graphics.TOP|Graphics.HCENTER);
					
					drawPanel(graphics, offsetY, panelWidth, panelHeight);
					
					graphics.setColor(0x4F8F);
					graphics.drawString(serialInput.toString(), panelXOffset, panelYOffset, Graphics.TOP|Graphics.LEFT);
					
					// Draw a blinking cursor
					if(System.currentTimeMillis() % 500 < 250)
						graphics.fillRect(panelXOffset + smallFont.stringWidth(serialInput.toString()) + 2, panelYOffset, 3, smallFont.getHeight());
					
					if(serialError) {
						graphics.setColor(0xFF0000);
						graphics.drawString(ResourceStrings.strings[29], screenWidth/2, offsetY + panelHeight + 10, Graphics.TOP|Graphics.HCENTER);
						graphics.drawString(ResourceStrings.strings[30], screenWidth/2, (offsetY + panelHeight + 10 + graphics.getFont().getHeight()) + 5, Graphics.TOP|Graphics.HCENTER);
					}
					
					// Soft key commands
					drawSoftKeys(graphics, ResourceStrings.strings[39], ResourceStrings.strings[42]);
					
					break;
					
				// Invalid data screen
				case 12:
					drawWrappedText(graphics, ResourceStrings.strings[31], 60, bodyFont);
					
					drawSoftKeys(graphics, ResourceStrings.strings[36], "");
					
					break;
				
				default:
					break;
			}
		}
		catch (Exception e) {}
	}

	// Initialize
	public final boolean initialize(DemoWrapper midlet)
	{
		this.midlet = midlet;

		screenWidth = DeviceSettings.DEV_CANVAS_WIDTH;
		screenHeight = DeviceSettings.DEV_CANVAS_HEIGHT;
		footerY = screenHeight - 75;
				
		titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		try
		{
			// Load the images
			backgroundImage = Image.createImage(DemoWrapper.basePath + "background.png");
			bannerImage = Image.createImage(DemoWrapper.basePath + "banner.png");
			screenshotImage = Image.createImage(DemoWrapper.basePath + "screenshot.png");
			whiteButtonImage = Image.createImage(DemoWrapper.basePath + "button_white.png");
			blueButtonImage = Image.createImage(DemoWrapper.basePath + "button_blue.png");
			
		}
		
		catch (Exception e)
		{
			String errorString = "Exception caught: " + e;
		}
		
		// Schedule the repaint timer
		timer = new Timer();
		timer.schedule(new RepaintTask(this, this), 0, ANIMATION_DELTA);
		
		// Initialize the serial entry StringBuffer
		serialInput = new StringBuffer(8);
	
		return true;
	}

	public final void setScreen(int screen)
	{
		// Call the setScreenWithData method with the screen ID and no extra data
		setScreenWithData(screen, null);
	}

	// Change the screen state and set data
	public final void setScreenWithData(int screen, Object data)
	{		
		// Save current state for back command
		previousState = screenState;
		
		// Set the new screen state
		screenState = screen;
		
		// Pass the data object
		this.screenData = data;
		
		// Store the message for the screen, if given
		switch (screenState)
		{
			case 4: 
				if (screenData != null) message4 = (String)screenData;
				break;
			case 6: 
				if (screenData != null) message6 = (String)screenData;
				break;
			case 10: 
				if (screenData != null) message10 = (String)screenData;
				break;
		}
		
		// Disable scrolling and reset text offset
		scrollable = false;
		textOffset = 0;
		
		// Schedule a repaint of the new screen
		repaint();
		serviceRepaints();
	}

	// Key event handler
	public final void keyPressed(int keyCode)
	{
		int gameAction = 0;
		
		// Define key codes
		int keyLeft = DeviceSettings.KEYCODE_LEFT_SOFT;
		int keyRight = DeviceSettings.KEYCODE_RIGHT_SOFT;
		int keyRegister = DeviceSettings.KEYCODE_DIGIT_1;
		int keyLeftArrow = DeviceSettings.KEYCODE_LEFT_ARROW;
		
		try {gameAction = getGameAction(keyCode);}
		catch (Exception e) {}
		
		// If the user has enabled inverted keys, change the values for keyLeft and keyRight
		if (DeviceSettings.isEnabled)
		{
			keyLeft = DeviceSettings.KEYCODE_RIGHT_SOFT;
			keyRight = DeviceSettings.KEYCODE_LEFT_SOFT;
		}

		// If the user pressed the register key and is not on the instruction or serial entry screen, show the manual purchase instructions
		if(keyCode == keyRegister && (screenState != 7 && screenState != 11)) {
			setScreenWithData(7, null);
			return;
		}
		
		// Scroll the text if it is currently scrollable

		if (scrollable)
		{
			if(gameAction == Canvas.UP) {
				if(textOffset > 0) textOffset--;
			}
			else if(gameAction == Canvas.DOWN) {
				if((textOffset + visibleLines) < lineCount)  textOffset++;
			}
		}
		
		// Key handler for every screen state
		switch (screenState)
		{
			// Registration screen
			case 0:
				if (keyCode == keyLeft) midlet.exitGame();
				else if (keyCode == keyRight)
				{
					// If there is only a single country, skip the country selection screen
					String[] countries = midlet.getCountries();
					if(countries.length == 1) {
						selectedCountry = countries[0];
						setScreenWithData(3, null);
					} else
						setScreenWithData(1, null);
				}
				break;
			// Country selection screen
			case 1: 
				if(gameAction == Canvas.UP) {
					if(selectedIndex > 0) selectedIndex--;
					if(selectedIndex < listOffset) listOffset--;
				}
				else if(gameAction == Canvas.DOWN) {
					if(selectedIndex < listSize - 1) selectedIndex++;
					if(selectedIndex > listOffset + VISIBLE_LISTITEMS - 1) listOffset++;
				}
				else if (keyCode == keyLeft) midlet.exitGame();
				else if (keyCode == keyRight || gameAction == Canvas.FIRE) {
					selectedCountry = midlet.getCountries()[selectedIndex];
					String selectionInfo = "User has selected country: " + selectedCountry;
					
					setScreenWithData(3, null);

				}
				
				break;
				
			// Product info screen
			case 3: 
				if (keyCode == keyLeft) midlet.exitGame();
				else if (keyCode == keyRight) midlet.buyProduct(selectedCountry);
				break;
				
			// Processing screen
			case 4:
				if(keyCode == keyLeft) midlet.exitGame();
				break;
			
			// SMS sending screen
			case 5:
				if(keyCode == keyLeft) midlet.exitGame();
				break;

			// Success screen
			case 6:
				if(keyCode == keyLeft) midlet.exitGame();
				break;
				
			// Manual purchase instruction screen
			case 7:
				if(keyCode == keyLeft) {
					setScreenWithData(previousState, null);
				}
				break;
				
			// SMS error screen
			case 8:
				if (keyCode == keyLeft) midlet.exitGame();
				else if (keyCode == keyRight)
				{
					String[] countries = midlet.getCountries();
					if (countries.length == 1) 
					{
						selectedCountry = countries[0];
						setScreenWithData(3, null);
					}
					else setScreenWithData(1, null);
				}
				break;
				
			// Question screen
			case 9:
				if (keyCode == keyLeft) midlet.exitGame();
				else if (keyCode == keyRight) setScreenWithData(10, null);
				break;
				
			// SMS request screen
			case 10:
				if (keyCode == keyLeft) midlet.exitGame();
				if (keyCode == keyRight)
				{
					setScreenWithData(4, ResourceStrings.strings[8]);
					midlet.sendPurchaseSms(midlet.country);
				}
				break;
			
			// Serial number entry screen (post-purchase)
			case 11:
				serialError = false;
				
				if(keyCode == keyLeftArrow) {
					if(serialInput.length() > 0) serialInput.deleteCharAt(serialInput.length() - 1);
					break;
				}
				else if(serialInput.length() < 8) {
					switch(keyCode) {
						case KEY_NUM0: serialInput.append('0'); break;
						case KEY_NUM1: serialInput.append('1'); break;
						case KEY_NUM2: serialInput.append('2'); break;
						case KEY_NUM3: serialInput.append('3'); break;
						case KEY_NUM4: serialInput.append('4'); break;
						case KEY_NUM5: serialInput.append('5'); break;
						case KEY_NUM6: serialInput.append('6'); break;
						case KEY_NUM7: serialInput.append('7'); break;
						case KEY_NUM8: serialInput.append('8'); break;
						case KEY_NUM9: serialInput.append('9'); break;
					}
				}
				
				if (keyCode == keyRight) {
					if(midlet.checkCode(serialInput.toString())) midlet.finishDemo();
					else {
						serialError = true;
						serialInput = new StringBuffer(8);
						setScreenWithData(11, null);
					}
				}
				if (keyCode == keyLeft) midlet.destroy();
				
				break;
				
			// Invalid data screen (no action to be taken)
			case 12:
				if(keyCode == keyLeft) midlet.exitGame();
				break;
				
			default:
		}
		
		repaint();
	}
	
	// Wrap the given text and draw it in a panel at the given height
	private void drawWrappedText(Graphics graphics, String text, int offsetY, Font font)
	{
		// Calculate the dimensions
		int panelWidth = screenWidth - 20;
		int totalWidth = panelWidth - 20;
		int maxLines;
		
		int offset;
		String[] lines = wrapText(text, totalWidth, font);
		
		lineCount = lines.length;
		
		int lineHeight = font.getHeight();
		int panelHeight = 10 + 10 + (lines.length * lineHeight);
		
		// Limit the panel height and enable scrolling if necessary
		if (panelHeight > 190)
		{
			panelHeight = 190;
			maxLines = (panelHeight - 20)/lineHeight;
			visibleLines = maxLines;
			scrollable = true;
		}
		else
		{
			visibleLines = lineCount;
			maxLines = lineCount;
		}
				
		// Draw panel
		drawPanel(graphics, offsetY, panelWidth, panelHeight);
		
		// Draw text
		offset = offsetY + 10;
		graphics.setFont(font);
		graphics.setColor(0x4F8F);
		
		for (int i = textOffset; i < lines.length && i < textOffset + maxLines; i++)
		{
			graphics.drawString(lines[i], (panelWidth + 10)/2 + 5, offset, Graphics.TOP|Graphics.HCENTER);
			offset += lineHeight;
		}
				
		// Draw up pointer if necessary
		offset = (screenWidth/2) - (panelWidth/2);
		
		if (textOffset > 0)
		{
			graphics.setColor(0x3D6087);
			graphics.drawLine(offset + (panelWidth/2), offsetY + 2, offset + (panelWidth/2), offsetY + 2);
			graphics.drawLine(offset + (panelWidth/2) - 1, offsetY + 3, offset + (panelWidth/2) + 1, offsetY + 3);
			graphics.drawLine(offset + (panelWidth/2) - 2, offsetY + 4, offset + (panelWidth/2) + 2, offsetY + 4);
			graphics.drawLine(offset + (panelWidth/2) - 3, offsetY + 5, offset + (panelWidth/2) + 3, offsetY + 5);
		}
		
		// Draw down pointer if necessary
		if (lineCount > maxLines + textOffset)
		{
			graphics.setColor(0x3D6087);
			graphics.drawLine(offset + (panelWidth/2) - 3, offsetY + panelHeight - 5, offset + (panelWidth/2) + 3, offsetY + panelHeight - 5);
			graphics.drawLine(offset + (panelWidth/2) - 2, offsetY + panelHeight - 4, offset + (panelWidth/2) + 2, offsetY + panelHeight - 4);
			graphics.drawLine(offset + (panelWidth/2) - 1, offsetY + panelHeight - 3, offset + (panelWidth/2) + 1, offsetY + panelHeight - 3);
			graphics.drawLine(offset + (panelWidth/2), offsetY + panelHeight - 2, offset + (panelWidth/2), offsetY + panelHeight - 2);
		}
	}
	
	
	// Wrap a given text and draw it centered on the screen
	private void drawCenteredText(Graphics g, String text, Font font)
	{
		int panelWidth = screenWidth - 20;
		int totalWidth = panelWidth - 20;

		String[] lines = wrapText(text, totalWidth, font);
		
		int lineHeight = font.getHeight();
		int panelHeight = 10 + 10 + (lines.length * lineHeight);
		
		// Draw text
		drawWrappedText(g, text, (screenHeight/2) - (panelHeight/2), font);
	}
	
	
	// Draw a list with the given items and a center panel
	private void drawList(Graphics graphics, int offset, String[] items, int selection)
	{
		// Calculate the dimensions
		Font font = graphics.getFont();
		int maxWidth = 5;
		listSize = items.length;
		int panelWidth, panelHeight;
		int visibleItems;
		
		// Calculate maximum panel width
		for (int i = 0; i < listSize; i++)
			if (font.stringWidth(items[i]) > maxWidth) maxWidth = font.stringWidth(items[i]);
		
		// Find out the maximum number of visible items
		if (listSize > VISIBLE_LISTITEMS) visibleItems = VISIBLE_LISTITEMS;
		else visibleItems = listSize;
		
		panelWidth = maxWidth + 20;
		panelHeight = 20 + (visibleItems * (2 + font.getHeight() + 2));
				
		// Draw panel
		drawPanel(graphics, 90, panelWidth, panelHeight);
		
		// Draw text
		int loffset = (screenWidth/2) - (panelWidth/2);
		
		offset = 90 + 12;
		for (int i = listOffset; i < listOffset + visibleItems; i++)
		{
			if (i == selection)
			{
				graphics.setColor(0xC6E179);
				graphics.fillRect(loffset + 1, offset - 2, panelWidth - 1, 2 + font.getHeight() + 2);
				graphics.setColor(0x000000);
			}
			else
			{
				graphics.setColor(0x4F8F);
			}
			
			graphics.drawString(items[i], loffset + (panelWidth/2), offset + 2, Graphics.TOP|Graphics.HCENTER);
			offset += 2 + font.getHeight() + 2;
		}
		
		// Draw up pointer if necessary
		if (listOffset > 0)
		{
			graphics.setColor(0x3D6087);
			graphics.drawLine(loffset + (panelWidth/2), 90 + 2, loffset + (panelWidth/2), 90 + 2);
			graphics.drawLine(loffset + (panelWidth/2) - 1, 90 + 3, loffset + (panelWidth/2) + 1, 90 + 3);
			graphics.drawLine(loffset + (panelWidth/2) - 2, 90 + 4, loffset + (panelWidth/2) + 2, 90 + 4);
			graphics.drawLine(loffset + (panelWidth/2) - 3, 90 + 5, loffset + (panelWidth/2) + 3, 90 + 5);
		}
		
		// Draw down pointer if necessary
		if (listSize > listOffset + visibleItems)
		{
			graphics.setColor(0x3D6087);
			graphics.drawLine(loffset + (panelWidth/2) - 3, panelHeight + 90 - 5, loffset + (panelWidth/2) + 3, panelHeight + 90 - 5);
			graphics.drawLine(loffset + (panelWidth/2) - 2, panelHeight + 90 - 4, loffset + (panelWidth/2) + 2, panelHeight + 90 - 4);
			graphics.drawLine(loffset + (panelWidth/2) - 1, panelHeight + 90 - 3, loffset + (panelWidth/2) + 1, panelHeight + 90 - 3);
			graphics.drawLine(loffset + (panelWidth/2), panelHeight + 90 - 2, loffset + (panelWidth/2), panelHeight + 90 - 2);
		}
	}
	
	// Draw a progress panel with a title, a button animation and a wrapped message
	private void drawProgressScreen(Graphics graphics, String title, String message)
	{
		Font font = graphics.getFont();

		// Calculate the dimensions
		int panelWidth = screenWidth - 20;
		int totalWidth = panelWidth - 20;
		int lineHeight = font.getHeight();
		int offset;

		// Draw panel
		drawPanel(graphics, 90, panelWidth, 160);
		
		offset = 100;
		graphics.setColor(0x4F8F);
		graphics.drawString(title, (panelWidth + 10)/2 + 5, offset, Graphics.TOP|Graphics.HCENTER);
		
		offset += 60;
		
		if ((System.currentTimeMillis() - lastAnimationTime) > 1000)
		{
			lastAnimationTime = System.currentTimeMillis();
			
			if(animationFrame < 3) animationFrame++;
			else animationFrame = 0;
		}
		
		int x = 50;
		for(int i = 0; i < 4; i++)
		{
			if(i == animationFrame)
				graphics.drawImage(blueButtonImage, x - 5, 155, Graphics.VCENTER|Graphics.HCENTER);
			else
				graphics.drawImage(whiteButtonImage, x - 5, 155, Graphics.VCENTER|Graphics.HCENTER);
			x += (totalWidth - 40)/3;
		}
		
		offset = offset + 30;
		String[] lines = wrapText(message, totalWidth, font);

		graphics.setColor(0x4F8F);
		
		for (int i = 0; i < lines.length; i++)
		{
			graphics.drawString(lines[i], (panelWidth + 10)/2 + 5, offset, Graphics.TOP|Graphics.HCENTER);
			offset += lineHeight;
		}
	}
	
	private void drawPanel(Graphics graphics, int offset, int panelWidth, int panelHeight)
	{
		int x = (screenWidth/2) - (panelWidth/2);
		
		graphics.setColor(0x040D1B);
		graphics.fillRect(x + 5, offset + 5, panelWidth, panelHeight);
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(x, offset, panelWidth, panelHeight);
		graphics.setColor(0x000000);
		graphics.drawRect(x, offset, panelWidth, panelHeight);
	}
	
	/**
		* Wrap arrays of words into arrays of lines of text
		*/

	private String[] wrapText(String text, int width, Font font) 
	{
		Vector words = splitWords(text);
		Vector lines = new Vector();		
		String wordBuf = new String();
		wordBuf = "";
		
		try
		{
			
			while (words.size() > 0)		// cycle words
			{
				if ((words.size() > 0) && (font.stringWidth((String)words.elementAt(0)) < width))		// word fits right

					while ((words.size() > 0) && (! ((String)words.elementAt(0)).equals(EOL_INDICATOR)) && 
						(font.stringWidth(wordBuf + " " + (String)words.elementAt(0)) <= width ))

					{
						wordBuf += (" " + (String)words.elementAt(0));
						
						words.removeElementAt(0);
					}
				
				else		// word too long
				{
					wordBuf = (String)words.elementAt(0);
					words.removeElementAt(0);
				}
				
				lines.addElement(wordBuf);			// output line
				
				if ((words.size() > 0) && (((String)words.elementAt(0)).equals(EOL_INDICATOR)))
					words.removeElementAt(0);
				
				wordBuf = "";
			}
		}
		catch(Exception e)
		{
			System.out.println("Exception (lines) e: "+ e);
		}
		
		String[] tmpStr = new String[lines.size()];
		lines.copyInto(tmpStr);
		return tmpStr;		
	}
	
	/**
		* Split a string into words separated by spaces; a '|' ends a word and adds a line break marker
		*/
	private static Vector splitWords(String text)
	{
		int
		  i = 0;
		Vector
		  words = new Vector();
		
		try
		{
			while (text.length() != 0)
			{
				for (;(i < text.length()) && (text.charAt(i) != ' ') && 
				       (text.charAt(i) != '|'); i++) ;

				words.addElement(text.substring(0, i));
				
				if ((i < text.length()) && (text.charAt(i) == '|'))
					words.addElement(EOL_INDICATOR);
				
				i++;
				
				if (i < text.length()) text = text.substring(i, text.length());
				else text = "";
				
				i = 0;
			}
		}
		catch(Exception e)
		{
			System.out.println("Exception (words) e: "+ e);
		}
		
		return words;
	}

	// Draw the command strings
	private void drawSoftKeys(Graphics g, String leftSoft, String rightSoft)
	{
		// Set status bar font
		g.setFont(bodyFont);
		
		// draw black bar
		int barHeight = g.getFont().getHeight() + 4;
		
		if (DeviceSettings.isEnabled)
		{
			String temp = new String(leftSoft);
			leftSoft = rightSoft;
			rightSoft = temp;
		}

		g.setColor(0x000000);
		g.fillRect(0, screenHeight - barHeight, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.drawLine(0, screenHeight - barHeight - 1, screenWidth, screenHeight - barHeight - 1);
		
		// Print strings
		g.setColor(0xFFFFFF);
		g.drawString(leftSoft, 2, screenHeight - 2, Graphics.BOTTOM|Graphics.LEFT);
		g.drawString(rightSoft, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM|Graphics.RIGHT);
	}

	// Frees the images
	public final void release()
	{
		// Dereference all images
		backgroundImage = null;
		bannerImage = null;
		screenshotImage = null;
		whiteButtonImage = null;
		blueButtonImage = null;
		
		// Collect garbage
		System.gc();
	}
}
