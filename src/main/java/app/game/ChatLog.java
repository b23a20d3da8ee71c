/*
 * Keeps the game's chat in two static stores and keeps them in step. addMessage formats each
 * incoming line twice. The first copy is plain overlay text, wrapped by wrapText into the parallel
 * vectors messages, messageAges and messageColors, which renderMessages draws over the game and
 * which renderMessages and tick expire. The second is a markup row stored per channel in
 * messageSlots by insertMessageSlot and, when the chat form is open, inserted into its "ctb"
 * table. refreshChannelState rebuilds that table from messageSlots when a channel tab is chosen,
 * and init must run first because the other methods use form and messageSlots.
 */
package app.game;

import app.canvas.Graphics;
import app.net2.Player;
import app.render.TextRenderer;
import app.ui.AnchorElement;
import app.ui.Element;
import app.ui.Widget;
import app.ui.Form;
import app.ui.GameCanvas;
import app.ui.Painter;

import java.util.Vector;

public final class ChatLog {

    /**
     * Count of rows in the open chat table as seen by addMessage; insertMessageSlot sets it to the
     * number of history rows it shifted.
     */
    private static int chatCount;
    /**
     * Ticks since tick last removed the oldest overlay line on its timer.
     */
    private static int tickCounter;
    /**
     * A value of 1 mutes that channel in addMessage; channel 3 is delivered regardless.
     */
    public static byte[] channelFlags = new byte[7];
    /** Hex text colour per channel */
    private static String[] colorCodes = new String[]{
        "6FF046",
        "F6C600",
        "FE36CD",
        "F0EDED",
        "FF6000",
        "CAA5FD",
        "00FFD2"
    };
    /**
     * Markup row of the most recent channel 0 message; lastWasOwn holds the inverse of that call's
     * includeGuildName flag.
     */
    public static String lastMessage;
    /**
     * Eight bracketed one-character labels, one per character of game word 199, filled by init.
     */
    public static String[] prefixes = new String[8];
    /**
     * Name, with lastSenderId (-1 when none), of the last channel 0 sender seen with
     * includeGuildName set; refreshChannelState uses them as the reply target.
     */
    private static String lastSpeaker;
    public static Form form;
    /**
     * Wrapped overlay lines; messageAges and messageColors run in parallel, so every add or remove
     * must touch all three at the same index.
     */
    public static Vector messages = new Vector();
    private static Vector messageAges = new Vector();
    public static Vector messageColors = new Vector();
    /**
     * 130 history rows: channel c starts at c*20, plus 10 for channels above 4, with 20 rows each
     * except 30 for channel 4, so channel 4 covers 80 to 109 and channel 5 covers 110 to 129;
     * channel 6 is stored as 5.
     */
    private static String[] messageSlots;
    /**
     * Channel last set by setChannel; tick only expires lines on a timer while it is 1.
     */
    private static byte currentChannel = 0;
    /**
     * Number of overlay lines kept and drawn; init sets 2 on screens taller than 220 pixels, else
     * 1, and 0 disables drawing.
     */
    public static byte maxLines = 2;
    public static int chatWidth = 250;
    public static int panelMargin = 30;
    /**
     * Channel whose history the open chat table shows; 6 selects the channel 5 history.
     */
    public static byte filterChannel = 6;
    private static long lastSenderId = -1;
    public static boolean lastWasOwn = false;
    public static boolean[] channelUnread = new boolean[7];
    /**
     * Computed once at class load; renderMessages uses it both as the panel's left x and as its
     * width, so the panel spans the middle third of the screen, and addMessage passes it to
     * wrapText as the line width.
     */
    public static int panelLeft = GameCanvas.screenWidth / 3;
    /**
     * Glyphs standing for faces 0 to 9 in overlay text; the array index is the face number, which
     * renderMessages maps back to a frame.
     */
    private static char[] faceChars = new char[]{'▅', '▄', '█', '▇', '▆', '▉', '▃', '▂', '▁', '▀'};

    /**
     * Turns "#d" or full-width "＃d" face codes into markup that closes the current anchor, adds a
     * picture anchor for frame faceFrameId(d) and reopens a coloured anchor. Text before the first
     * code, between codes and after the last code is copied, so "hi#3yo" becomes "hi", the tag for
     * frame 300, then "yo". Text with no codes is returned unchanged.
     */
    private static String replaceFaceTags(String text) {
        int idx = -1;
        int faceCount = 0;
        String out = text;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '#' || text.charAt(i) == '＃') {
                if (i + 1 < text.length()
                        && Character.isDigit(text.charAt(i + 1))
                        && Character.digit(text.charAt(i + 1), 10) < 10) {
                    // The tag's "$c" is left in place for the colour substitution in addMessage,
                    // which runs after this result is placed into "$text".
                    String tag = Painter.replace(
                            "</a><a type='chat' pic='$p'/><a c='$c'>",
                            "$p",
                            "" + faceFrameId((byte) Character.digit(text.charAt(i + 1), 10)));
                    if (faceCount == 0) {
                        out = text.substring(0, i);
                    }
                    String prev = "";
                    // When codes are adjacent, as in "#1#2", idx + 2 equals i and no text is
                    // copied between them.
                    if (idx >= 0 && idx + 2 < i) {
                        prev = text.substring(idx + 2, i);
                    }
                    out = out + prev + tag;
                    faceCount++;
                    idx = i;
                }
            }
        }
        if (idx >= 0 && idx + 2 < text.length()) {
            out = out + text.substring(idx + 2, text.length());
        }
        return out;
    }

    /**
     * Loads the chat input form layout; a load failure is printed and otherwise ignored, leaving
     * form without its widgets.
     */
    public static void init() {
        form = new Form(GameScreen.instance, GameScreen.instance);

        for (int i = 0; i < prefixes.length; i++) {
            // Word 199 must have at least eight characters or charAt throws.
            prefixes[i] = "[" + GameData.getWord(199).charAt(i) + "]";
        }

        try {
            form.loadFrom(GameData.openResource("/xml/inputf.xml"), "form");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (GameCanvas.screenHeight > 220) {
            maxLines = 2;
        } else {
            maxLines = 1;
        }
        
        // Five channels of 20 rows plus 30 for channel 4 gives 130 slots.
        messageSlots = new String[130];
        channelUnread = new boolean[]{false, false, false, false, false, false, false};
    }

    /**
     * On a real channel change, trims the overlay to the newest maxLines lines, oldest first; the
     * per-channel history is untouched.
     */
    public static void setChannel(byte newChannel) {
        if (newChannel != currentChannel) {
            if (messages.size() > maxLines) {
                byte toRemove = (byte) (messages.size() - maxLines);
                for (int i = 0; i < toRemove; i++) {
                    messages.removeElementAt(0);
                    messageAges.removeElementAt(0);
                    messageColors.removeElementAt(0);
                }
            }
            currentChannel = newChannel;
        }
    }

    /**
     * Drops muted channels, marks the channel unread, then builds the overlay text. A face code
     * becomes a faceChars glyph plus two spaces. A markup tag with a " c=" attribute becomes " <"
     * plus its six colour characters, "c='$" becomes '>', which renderMessages and wrapText read
     * as a colour reset, and any other tag is dropped.
     */
    public static void addMessage(byte channelType, long senderId, String senderName, String content, boolean includeGuildName, String prefix) {
        // Channel numbers above 6 are treated as 6, so channelFlags, channelUnread and colorCodes
        // are never indexed past 6.
        if (channelType > 6) {
            channelType = 6;
        }
        if (channelType != 3 && channelFlags[channelType] == 1) {
            return;
        }
        channelUnread[channelType] = true;
        StringBuffer sbFormat = new StringBuffer();
        // Content must be non-empty, since charAt(0) throws otherwise; the appended character is
        // deleted again on the first pass.
        sbFormat.append(content.charAt(0));
        for (int i = 0; i < content.length(); i++) {
            if (i == 0) {
                sbFormat.deleteCharAt(0);
            }
            char c = content.charAt(i);
            char c1 = ' ';
            if (i < content.length() - 1) {
                c1 = content.charAt(i + 1);
            }

            if ((c == '#' || c == '＃') && (Character.isDigit(c1))
                    && (Character.digit(c1, 10) < 10)
                    && (Character.digit(c1, 10) >= 0)) {
                // Skips the digit so it is not copied after the glyph.
                i++;
                sbFormat.append(faceChars[Character.digit(c1, 10)]);
                sbFormat.append(' ');
                sbFormat.append(' ');
            } else if (c == '<') {
                c = content.charAt(i);
                // c holds the character before position i, so " c=" marks a colour attribute
                while (c != '>' && i < content.length()) {
                    if ((c == ' ')
                            && (content.charAt(i) == 'c')
                            && (content.charAt(i + 1) == '=')) {
                        // The six characters starting three past "c", after "c='", are taken as
                        // the colour, such as "FF6000".
                        if (content.charAt(i + 3) != '$') {
                            sbFormat.append(' ');
                            sbFormat.append('<');
                            sbFormat.append(content.substring(i + 3, i + 9));
                        } else {
                            sbFormat.append('>');
                        }
                    }
                    c = content.charAt(i++);
                }
                // The scan leaves i one past the '>', so this step back lets the for loop resume
                // at the character right after the tag.
                i--;
            } else {
                sbFormat.append(c);
                if (i == content.length() - 1) {
                    // At the last character c1 is still the space it was initialised with, so the
                    // overlay text always ends in a space.
                    sbFormat.append(c1);
                }
            }

        }
        String formatted = sbFormat.toString();

        StringBuffer sbSenderLine = new StringBuffer();

        if (channelType != 0) {
            sbSenderLine.append(prefix);
            // Names ending in 系统 are left out of the line, but the prefix and colon stay.
            if (!senderName.endsWith("系统")) {
                sbSenderLine.append(senderName);
            }
            sbSenderLine.append("：");
            sbSenderLine.append(formatted);
        } else if (includeGuildName) {
            sbSenderLine.append(prefix);
            sbSenderLine.append(GameData.getWord(182));
            sbSenderLine.append(senderName);
            sbSenderLine.append(GameData.getWord(183) + "：");
            sbSenderLine.append(formatted);
        } else {
            sbSenderLine.append(prefix);
            sbSenderLine.append(senderName);
            sbSenderLine.append(GameData.getWord(200) + GameData.getWord(183) + "：");
            sbSenderLine.append(formatted);
        }

        if ((channelType == 0) && (includeGuildName) && (lastSenderId != senderId)) {
            lastSpeaker = senderName;
            lastSenderId = senderId;
        }

        // wrapText never emits the last character of its buffer, so this trailing space is the
        // character that gets cut.
        sbSenderLine.append(' ');

        wrapText(sbSenderLine, panelLeft, channelType);

        // Trimming after wrapping keeps the newest maxLines lines, including the tail of this
        // message.
        int excess = messages.size() - maxLines;
        if (excess > 0) {
            for (int i = 0; i < excess; i++) {
                messages.removeElementAt(0);
                messageAges.removeElementAt(0);
                messageColors.removeElementAt(0);
            }
        }
        // "$text" is substituted before "$c", so the colour also reaches the "$c" inside face tags
        // from replaceFaceTags.
        String template = Painter.replace(Painter.replace(Painter.replace(Painter.replace(Painter.replace("<tr><td><a nm='$v' cmd=''>$pd</a><a>$d</a><a nm='$id'cmd='$md'>$name</a><a>$e</a><a c='$c' type=''>$text</a></td></tr>", "$name", senderName.endsWith("系统") ? "" : senderName), "$text", (channelType != 0 ? ":" : "说:") + replaceFaceTags(content)),
                "$c", colorCodes[channelType]), "$pd", prefix), "$v", Integer.toString(channelType));
        // Only senders other than the local player with a real id get a clickable name carrying
        // their id and the "m:m" command.
        if (senderId != Player.instance.key && senderId != -1) {
            template = Painter.replace(Painter.replace(template, "$id", Long.toString(senderId)), "$md", "m:m");
        }
        if (channelType == 0) {
            if (includeGuildName) {
                template = Painter.replace(Painter.replace(template, "$d", GameData.getWord(182)), "$e", " ");
            } else {
                template = Painter.replace(Painter.replace(template, "$d", " "), "$e", GameData.getWord(200));
            }
        } else {
            template = Painter.replace(Painter.replace(template, "$d", " "), "$e", " ");
        }

        // From here on, channel 6 shares channel 5's history and display, while the overlay keeps
        // colour index 6.
        if (channelType == 6) {
            channelType = 5;
        }
        insertMessageSlot(template, channelType);
        if (GameScreen.instance.findChild("chatf") != null) {
            boolean showMessage = false;
            if (filterChannel == 6) {
                if (channelType == 5 || channelType == 6) {
                    showMessage = true;
                }
            } else if (filterChannel == channelType) {
                showMessage = true;
            }
            if (showMessage) {
                chatCount++;
                Widget chatTable = Form.findWidget("ctb", form);
                Widget row = Widget.parse(Painter.toStream(template), GameScreen.instance, GameScreen.instance);
                if ((chatTable != null) && (chatTable instanceof Element)) {
                    // Example: with a full 20-row history, insertMessageSlot shifts 19 rows and
                    // chatCount becomes 20, so the last table row goes and the new row at index 0
                    // brings the table back to 20.
                    if (chatCount >= channelCapacity(channelType)) {
                        ((Element) chatTable).removeAt(chatCount - 1);
                        chatCount--;
                    }
                    ((Element) chatTable).insert(row, 0);
                }
            }
        }
        if (channelType == 0) {
            ChatLog.lastMessage = template;
            ChatLog.lastWasOwn = !includeGuildName;
        }
    }

    /**
     * Switches the chat table to a channel. It clears unread marks for the current filter tab and
     * the requested one, rebuilds "ctb" from messageSlots and shows the name field only for
     * channel 0. Negative requests mean channel 0; with -2 the "schat" widget is hidden when there
     * is no last sender.
     */
    public static void refreshChannelState(int requested) {
        channelUnread[filterChannel] = false;
        // The colour set here is the same normal tab colour tick restores between blinks.
        final Widget channelEl = form.findByName("c" + ChatLog.filterChannel);
        if (channelEl != null && channelEl instanceof AnchorElement) {
            ((AnchorElement) channelEl).setColor(12122286);
        }
        int channel = requested;
        if (channel < 0) {
            channel = 0;
        }
        channelUnread[channel] = false;
        if (channel == 6) {
            channel = 5;
        }
        final Widget addNameEl = form.findByName("addname");
        if (addNameEl != null) {
            if (channel == 0) {
                addNameEl.setVisible(true);
            } else {
                addNameEl.setVisible(false);
            }
        }
        final Widget chtf = form.findByName("ctb");
        final Widget schat = form.findByName("schat");
        if(schat != null){
            if(requested == -2 && lastSenderId == -1){
                schat.setVisible(false);
            }else{
                schat.setVisible(true);
            }
        }
        if (chtf != null && chtf instanceof Element) {
            ((Element) chtf).clear();
            int slotCount = channelCapacity(channel);
            // Same slot layout as insertMessageSlot; channel 5 starts at 110.
            int base = channel * 20;
            if (channel > 4) {
                base += 10;
            }

            for (int slot = 0; slot < slotCount; ++slot) {
                if (messageSlots[base + slot] != null) {
                    final Widget row = Widget.parse(Painter.toStream(messageSlots[base + slot]), GameScreen.instance, GameScreen.instance);
                    ((Element) chtf).insert(row, slot);
                }
            }
        }

        // For negative requests on channel 0 with a known sender, the "who" label and send button
        // are pointed at lastSpeaker and lastSenderId, so a reply goes to the last sender.
        if (channel == 0 && lastSenderId != -1 && requested < 0) {
            ((AnchorElement) form.findByName("who")).setText(new StringBuffer().append(prefixes[0]).append(GameData.getWord(182)).append(ChatLog.lastSpeaker).append(GameData.getWord(183) + "：").toString());
            AnchorElement chatButton = (AnchorElement) form.findByName("send");

            if (chatButton != null) {
                chatButton.setValue("0");
                chatButton.setCommand(lastSenderId + ":" + ChatLog.lastSpeaker);
            }
        }
    }

    /**
     * Draws a translucent box of maxLines rows of 19 pixels ending 30 pixels above the screen
     * bottom, with three nested rounded borders and end decorations, then draws each overlay line
     * character by character. Face glyphs draw their frame and reserve a space, "<RRGGBB" switches
     * colour and '>' restores the channel colour. Each call also ages the lines.
     */
    public static final void renderMessages(final Graphics g) {
        int lines = maxLines;
        if (lines == 0) {
            return;
        }

        g.setColor(0x3F000000);
        g.fillRect(panelLeft, GameCanvas.screenHeight - lines * 19 - 30, panelLeft, lines * 19);
        g.setColorRgb(0x572F2F);
        g.drawRoundRect(panelLeft - 3, GameCanvas.screenHeight - lines * 19 - 30 - 3, panelLeft + 5, lines * 19 + 5, 5, 5);
        g.setColorRgb(0x9F9797);
        g.drawRoundRect(panelLeft - 2, GameCanvas.screenHeight - lines * 19 - 30 - 2, panelLeft + 3, lines * 19 + 3, 5, 5);
        g.setColorRgb(0x5F4B3F);
        g.drawRoundRect(panelLeft - 1, GameCanvas.screenHeight - lines * 19 - 30 - 1, panelLeft + 1, lines * 19 + 1, 5, 5);

        GameScreen.gameData.drawFrame(g, 353, (panelLeft << 1) - 17, GameCanvas.screenHeight - lines * 19 - 31 - 13, 0, 0);
        GameScreen.gameData.drawFrame(g, 353, panelLeft - 8, GameCanvas.screenHeight - lines * 19 - 31 - 13, 2, 0);
        GameScreen.gameData.drawFrame(g, 354, (panelLeft << 1) - 11, GameCanvas.screenHeight - 31 - 9, 0, 0);
        GameScreen.gameData.drawFrame(g, 354, panelLeft - 3, GameCanvas.screenHeight - 31 - 9, 2, 0);

        int lineCount = messages.size();
        int lineHeight = TextRenderer.getInstance().currentFont.getHeight() + 2;
        int panelX = panelLeft;
        // Rows step by lineHeight + 2, and the block's top moves up as lines are added, so the
        // newest line sits lowest.
        int panelY = GameCanvas.screenHeight - (lineHeight + 2) * (lineCount + 1) - 28;

        TextRenderer renderer = TextRenderer.getInstance();

        for (int i = 0; i < lineCount; i++) {
            String msg = (String) messages.elementAt(i);
            int drawX = panelX + 1;
            int drawY = panelY + (lineHeight + 2) * i;
            int currentColorIdx = ((Integer) messageColors.elementAt(i)).intValue();

            if (msg != null && msg.length() != 0) {
                int textColor = Integer.parseInt(colorCodes[currentColorIdx], 16);
                int cursor = 0;

                for (int pos = 0; pos < msg.length(); pos++) {
                    char ch = msg.charAt(pos);

                    int faceIndex = -1;
                    for (int j = 0; j < faceChars.length; j++) {
                        if (ch == faceChars[j]) {
                            faceIndex = j;
                            break;
                        }
                    }

                    if (faceIndex >= 0) {
                        GameScreen.gameData.drawFrame(g, faceFrameId((byte) faceIndex), drawX + cursor + 2, drawY + renderer.currentFont.getHeight(), 0, 0);
                        renderer.appendChar(' ', 0xFF000000 | textColor, -16777216);
                        cursor = TextRenderer.getInstance().charWidth(' ') + cursor;
                    } else if (ch == '<') {
                        // The six characters after '<' are parsed as hex, so addMessage and
                        // wrapText must keep every '<' followed by a full colour.
                        textColor = Integer.parseInt(msg.substring(pos + 1, pos + 7), 16);
                        pos += 6;
                    } else if (ch == '>') {
                        textColor = Integer.parseInt(colorCodes[currentColorIdx], 16);
                    } else {
                        renderer.appendChar(ch, 0xFF000000 | textColor, -1610612736);
                        cursor = renderer.stringWidth("" + ch) + cursor;
                    }
                }
            }

            renderer.drawBuffered(g, drawX, (lineHeight + 2) * (i + 1) + panelY, 2);
        }

        for (int i = 0; i < lineCount; i++) {
            // Ages rise once per drawn frame and a line is dropped on its 101st frame; the return
            // removes at most one line per frame and leaves later lines unaged for that frame.
            int age = ((Integer) messageAges.elementAt(i)).intValue() + 1;
            if (age > 100) {
                messages.removeElementAt(i);
                messageColors.removeElementAt(i);
                messageAges.removeElementAt(i);
                return;
            }
            messageAges.setElementAt(new Integer(age), i);
        }
    }

    /**
     * Pushes a row onto the front of a channel's history: rows move one slot back from the end,
     * the last is overwritten, and chatCount counts the rows that moved. Example: channel 5 shifts
     * within 110 to 129 and writes slot 110.
     */
    private static void insertMessageSlot(String message, int channelIndex) {
        chatCount = 0;
        int offset = channelIndex > 4 ? 10 : 0;
        for (int i = channelCapacity(channelIndex) - 1; i > 0; i--) {
            if (messageSlots[channelIndex * 20 + i + offset - 1] != null) {
                messageSlots[channelIndex * 20 + i + offset] = messageSlots[channelIndex * 20 + i + offset - 1];
                chatCount++;
            }
        }
        messageSlots[offset + channelIndex * 20] = message;
    }

    /**
     * 将文本按宽度自动换行
     */
    private static final void wrapText(final StringBuffer text, final int maxWidth, final int colorIndex) {
        // Measures pixel width from lineStart and emits a line when it reaches the allowance, at
        // the last character (which is excluded) or at a backquote. Colour tags add their own
        // width to the allowance, so markup takes no line space.
        TextRenderer renderer = TextRenderer.getInstance();
        int textLength = text.length();
        int lineStart = 0;
        int currentMaxWidth = maxWidth;
        int inColorTag = 0;
        String currentColorTag = null;

        for (int i = 0; i < textLength; i++) {
            char ch = text.charAt(i);

            if (ch == '<') {
                currentColorTag = text.toString().substring(i, i + 7);
                currentMaxWidth = renderer.stringWidth(currentColorTag) + currentMaxWidth;
                i += currentColorTag.length();
                inColorTag = 1;
            }

            if (ch == '>') {
                currentMaxWidth = renderer.stringWidth(">") + currentMaxWidth;
                i++;
                inColorTag = 0;
            }

            int lineWidth = renderer.stringWidth(text.toString().substring(lineStart, i + 1));

            if (lineWidth >= currentMaxWidth || i == text.length() - 1 || ch == '`') {
                if (!text.toString().substring(lineStart, i).equals(" ")) {
                    messages.addElement(text.toString().substring(lineStart, i));
                    messageAges.addElement(new Integer(0));
                    messageColors.addElement(new Integer(colorIndex));
                }

                // A line broken inside a colour run gets " <RRGGBB" inserted at the break, so the
                // next line starts in the same colour; textLength is refreshed because the buffer
                // grew.
                if (inColorTag != 0 && i < textLength - 1) {
                    text.insert(i, " " + currentColorTag);
                    textLength = text.length();
                }

                // After a backquote or an inserted tag, the next line starts past the break
                // character, skipping the backquote or the inserted space; otherwise the break
                // character opens the next line.
                if (ch == '`' || inColorTag != 0) {
                    lineStart = i + 1;
                    currentMaxWidth = maxWidth;
                } else {
                    currentMaxWidth = maxWidth;
                    lineStart = i;
                }
            }
        }
    }

    /**
     * Channel 4 holds 30 rows and every other channel 20.
     */
    private static byte channelCapacity(int channelIndex) {
        return channelIndex == 4 ? (byte) 30 : (byte) 20;
    }

    /**
     * Faces 0 to 9 map to frames 297 to 306, for example face 3 to 300; faces above 9 give -1.
     */
    private static int faceFrameId(byte face) {
        if (face > 9) {
            return -1;
        }
        return 297 + face;
    }

    /**
     * Resets the overlay, the table and all history, and clears unread marks.
     */
    public static void clear() {
        messages.removeAllElements();
        messageAges.removeAllElements();
        messageColors.removeAllElements();
        Widget chtb = form.findByName("ctb");
        if ((chtb != null) && (chtb instanceof Element)) {
            ((Element) chtb).clear();
        }
        messageSlots = null;
        messageSlots = new String[130];
        channelUnread = new boolean[]{false, false, false, false, false, false, false};
    }

    /**
     * While currentChannel is 1, the oldest overlay line goes every 100 ticks, or every 160 when
     * its colour index is 5. Unread tabs other than 5 and the filter tab blink between two
     * colours, each held for 300 of every 600 units of GameCanvas.lastFrameTime.
     */
    public static final void tick() {
        if (currentChannel == 1 && messages.size() > 0) {
            tickCounter++;
            int ticksPerMessage = ((Integer) messageColors.elementAt(0)).intValue() == 5 ? 160 : 100;
            if (tickCounter % ticksPerMessage == 0) {
                messages.removeElementAt(0);
                messageAges.removeElementAt(0);
                messageColors.removeElementAt(0);
                tickCounter = 0;
            }
        }

        for (int i = 0; i < 7; i++) {
            if (i != 5 && i != filterChannel && channelUnread[i] == true) {
                Widget unread = form.findByName("c" + i);
                if (unread != null && unread instanceof AnchorElement) {
                    ((AnchorElement) unread).setColor(GameCanvas.lastFrameTime % 600L >= 300L ? 7751594 : 12122286);
                }
            }
        }
    }
}
