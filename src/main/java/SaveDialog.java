/*
 * Shows a modal text dialog for moving a game save over HTTP and blocks the caller until the user
 * closes it. runSaveDialog sets up the single shared instance, starts a worker thread on run, sets
 * the query state, then polls finished every 500 ms. Soft-key presses reach handleKey and
 * onSoftKey, which move the state machine through setState. When the state becomes
 * STATE_UPLOADING, the worker loop sends the request (download in MODE_LOAD) and switches to
 * STATE_CLOSE or STATE_FAILED. stop clears running, so the loop exits and sets finished, and
 * runSaveDialog returns saveData; static init must supply key codes, size and font before
 * painting.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class SaveDialog implements Runnable {

    /**
     * Shared by every dialog; set by the constructor and used for repaints and for mapping key
     * codes to game actions.
     */
    private static Canvas canvas;

    /**
     * Created on the first runSaveDialog call and reused afterwards, so each call resets the
     * per-run fields itself.
     */
    public static SaveDialog instance = null;

    /**
     * True while runSaveDialog is blocked waiting for the dialog to end.
     */
    public static boolean busy = false;
    /**
     * Condition of the worker loop; only stop clears it.
     */
    private boolean running = true;
    /**
     * Set by run once its loop ends; runSaveDialog polls it to know when to return.
     */
    private boolean finished = false;
    /**
     * Holds one of the STATE_* values; -1 until the first setState, which matches no case in run
     * or in the key handlers.
     */
    private int state = -1;
    /**
     * paint re-wraps the body whenever this reference differs from lastMessage, so assigning any
     * new string forces a rewrap.
     */
    private String message = null;
    private String lastMessage = null;
    /**
     * Wrapped body lines built by paint and read by run to compute scroll limits.
     */
    private String[] lines = null;
    private String leftLabel = null;
    private String rightLabel = null;
    private static int width;
    private static int height;
    private static Font font;
    /**
     * Raw key codes of the left and right soft keys; init replaces these defaults.
     */
    private static int leftKeyCode = -6;
    private static int rightKeyCode = -7;
    /**
     * Set by handleKey: 3 up, 4 down, 5 left, 6 right, 0 none; run acts only on 3 and 4. The value
     * persists until resetScroll, so the worker keeps scrolling 7 pixels per 100 ms tick while it
     * is set.
     */
    private static int scrollDir = 0;

    private final static int STATE_QUERY = 23;
    private final static int STATE_CLOSE = 2;
    private final static int STATE_UPLOADING = 21;
    private final static int STATE_PROMPT = 5;
    private final static int STATE_FAILED = 3;

    /**
     * Request mode passed to runSaveDialog; download compares it with Constants.LOADORSAVE to
     * choose GET or POST.
     */
    private static int mode = 0;

    private String gameCode = "";

    /**
     * Passed to Network.HttpRequest.send; download inverts it for the retry after an exception.
     */
    private boolean retry = false;
    private int saveMode = 0;
    private String saveId = "0";
    private String user, password;

    /**
     * Vertical text offset in pixels, zero or negative; every setState resets it to 0.
     */
    private int scrollOffset = 0;

    private String uploadUrl = "http://203.0.113.10/gs/upstore.do?";// 存档上传
    private String downloadUrl = "http://203.0.113.10/gs/downstore.do?";// 下载

    /**
     * Upload body in MODE_SAVE; in MODE_LOAD it receives the downloaded bytes, and runSaveDialog
     * returns it.
     */
    private byte[] saveData = null;
    /**
     * Short outcome word that setState appends to the failure message; stop clears it.
     */
    private String resultStatus = null;

    private static final int MODE_SAVE = 0;
    private static final int MODE_LOAD = 1;

    // 保存父屏幕的 Canvas，MIDlet 未使用
    private SaveDialog(MIDlet midlet, Canvas c) {
        canvas = c;
    }

    /**
     * Ends the worker loop; run then sets finished, which lets runSaveDialog return.
     */
    private void stop() {
        resultStatus = null;
        running = false;
    }

    /**
     * Switches state, scrolls back to the top and sets the soft-key labels that onSoftKey later
     * dispatches on. For STATE_UPLOADING and STATE_FAILED it also replaces message, so a caller
     * that wants a specific failure text assigns message after this call, as download does.
     */
    private void setState(int state) {
        this.state = state;
        scrollOffset = 0;

        switch (state) {
            case STATE_UPLOADING:
                if (saveMode == MODE_SAVE) {
                    message = "正在上传存档，请稍候...";
                } else if (saveMode == MODE_LOAD) {
                    message = "正在下载存档，请稍候...";
                }
                setLabels(null, null);
                // Repaints at once so the wait text is on screen before the worker starts the
                // blocking request on its next tick.
                repaint();
                break;
            case STATE_QUERY:
                setLabels("确定", "返回");
                break;
            case STATE_CLOSE:
                setLabels("确定", null);
                break;
            case STATE_FAILED:
                if (saveMode == MODE_SAVE) {
                    message = "上传存档失败了！请尝试多几次！\n";
                } else if (saveMode == MODE_LOAD) {
                    message = "下载存档失败了！请尝试多几次！确认此ID号有存档。\n";
                }
                // For example, a non-200 upload response sets the error word just before this
                // call, and that word ends the failure text.
                if (resultStatus != null) {
                    message += resultStatus;
                }
                setLabels(null, "退出");
                break;
        }
    }

    private void setLabels(String left, String right) {
        leftLabel = left;
        rightLabel = right;
    }

    /**
     * Worker loop: every 100 ms it runs any pending transfer, applies scrolling and repaints. A
     * transfer runs only while state is STATE_UPLOADING, and each branch below leaves that state,
     * so one confirmation sends one transfer.
     */
    public final void run() {
        try {
            while (running) {
                switch (state) {
                    case STATE_UPLOADING:
                        if (saveMode == MODE_SAVE) {
                            if (saveData == null) {
                                message = "存档为空";

                                setState(STATE_FAILED);
                                break;
                            }

                            try {
                                // Identifiers go into the URL query string and saveData is the
                                // POST body; user and password are percent-encoded, while gameCode
                                // and saveId are appended as given.
                                StringBuffer buf = new StringBuffer();
                                buf.append("gamecode=" + gameCode);
                                buf.append("&saveid=" + saveId);
                                buf.append("&u=" + encode(user));
                                buf.append("&p=" + encode(password));
                                Hashtable headers = new Hashtable();
                                headers.put("Content-Type", "application/x-www-form-urlencoded");

                                Network.HttpRequest req = new Network.HttpRequest(this.uploadUrl + buf.toString(), "POST", saveData, headers);
                                Hashtable rets = Network.HttpRequest.send(req, retry, null);// 提交
                                if (rets == null || !rets.containsKey("respCode"))// 结果为空或找不到这个关键字
                                {
                                    message = "上传存档成功，请按“确定”继续游戏。";
                                    setState(STATE_CLOSE);
                                }
                                // A code other than 200, or a code that cannot be parsed as an
                                // int, leads to STATE_FAILED through the else branch or the catch.
                                Object respCode = rets.get("respCode");
                                int st = Integer.parseInt(respCode.toString());
                                if (st == 200) {
                                    resultStatus = "成功";
                                    message = "上传存档成功，请按“确定”继续游戏。";
                                    setState(STATE_CLOSE);
                                } else {
                                    message = "上传存档失败！！！！";
                                    resultStatus = "错误";
                                    setState(STATE_FAILED);
                                }
                            } catch (Exception e) {
                                message = "上传存档失败！！！！";
                                resultStatus = "异常";
                                setState(STATE_FAILED);
                            }
                        } else if (saveMode == MODE_LOAD) {

                            // download sets state and message itself and also stores the bytes in
                            // saveData, so its return value is not needed here.
                            download();
                        }
                        break;
                }

                // Scroll limits, for example: with font height 16 and height 200 the visible area
                // is 200-16-13 = 171 pixels. Fifteen lines take 240 pixels, so scrolling down
                // stops at offset 171-240 = -69 and scrolling up stops at 0; text that fits is
                // never scrolled.
                if (lines != null) {
                    final int totalHeight = lines.length * font.getHeight();
                    int offsetStep = 7;
                    int maxMsgHeight = height - font.getHeight() - 13;

                    if (totalHeight > maxMsgHeight) {
                        if (scrollDir == 4) {
                            scrollOffset -= offsetStep;
                            if (scrollOffset + totalHeight < maxMsgHeight) {
                                scrollOffset = maxMsgHeight - totalHeight;
                            }
                        } else if (scrollDir == 3) {
                            scrollOffset += offsetStep;
                            if (scrollOffset > 0) {
                                scrollOffset = 0;
                            }
                        }
                    }
                }

                repaint();
                sleep(100);
            }
        } catch (Exception tmp) {
            tmp.printStackTrace();
        }
        finished = true;
    }

    private static void sleep(long t) {
        try {
            Thread.sleep(t);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Soft keys are matched by raw code and dispatched by their current label. Other keys are
     * mapped to game actions and only record a scroll direction for the worker loop; a key code of
     * 0 is ignored.
     */
    public final void handleKey(int key) {
        if (key == 0) {
            return;
        }

        if (key == leftKeyCode) {
            onSoftKey(leftLabel);
            return;
        }

        if (key == rightKeyCode) {
            onSoftKey(rightLabel);
            return;
        }

        // 3: 向上滚动, 4: 向下滚动
        switch (canvas.getGameAction(key)) {
            case Canvas.UP:
                scrollDir = 3;
                return;
            case Canvas.DOWN:
                scrollDir = 4;
                return;
            case Canvas.RIGHT:
                scrollDir = 6;
                return;
            case Canvas.LEFT:
                scrollDir = 5;
                return;
        }
    }

    /**
     * Stops the continuous scrolling that a direction key started through handleKey.
     */
    public static void resetScroll() {
        scrollDir = 0;
    }

    /**
     * Dispatches on the label text, so the same key acts according to state: OK confirms in
     * STATE_QUERY, which starts the transfer, and closes in STATE_CLOSE. Back and Exit both go
     * through onBack; a label that matches no case for the current state does nothing.
     */
    public final void onSoftKey(String lab) {
        System.out.println(lab + " pressed");

        if ("确定".equals(lab)) {
            switch (state) {
                case STATE_QUERY:
                    setState(STATE_UPLOADING);
                    break;
                case STATE_CLOSE:
                    stop();
                    break;
                case STATE_PROMPT:
                    break;
            }
        } else if ("取消".equals(lab)) {
            switch (state) {
                case STATE_FAILED:
                case STATE_PROMPT:
                    stop();
                    break;
            }
        } else if ("返回".equals(lab)) {
            onBack();
        } else if ("退出".equals(lab)) {
            onBack();
        }

    }

    /**
     * Leaving from the query or from a failure ends the dialog; saveData then holds whatever the
     * last transfer left, null if no transfer ran in this call.
     */
    private void onBack() {
        switch (state) {
            case STATE_QUERY:
            case STATE_FAILED:
                stop();
                break;
        }
    }

    /**
     * Must run before the first paint, because width, height and font are static and are read by
     * paint, wordWrap and the scroll logic.
     */
    public static void init(int leftKey, int rightKey, int w, int h, Font f) {
        leftKeyCode = leftKey;
        rightKeyCode = rightKey;

        width = w;
        height = h;
        font = f;
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so the screen is current when this
     * returns.
     */
    private static void repaint() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Draws a framed panel, the clipped and scrolled message, scroll arrows, and the two soft-key
     * labels along the bottom. The message is wrapped 15 pixels narrower than the panel and split
     * again only when message changes.
     */
    public final void paint(Graphics g) {
        if (lastMessage != message) {
            lines = SaveDialog.splitLines(wordWrap(message,
                    width - 15, font), '\n');
            lastMessage = message;
        }

        final int fh = font.getHeight();

        g.setFont(font);

        g.setColor(0x3b5d97);
        g.fillRect(0, 0, width, height);

        g.setColor(0x4477c4);
        g.drawRect(1, 1, width - 3, height - 3);
        // Three one-pixel lines (light, black, light) separate the message area from the soft-key
        // row at the bottom.
        g.drawLine(1, height - fh - 7, width - 2, height - fh - 7);
        g.drawLine(1, height - fh - 5, width - 2, height - fh - 5);
        g.setColor(0x0);
        g.drawLine(1, height - fh - 6, width - 2, height - fh - 6);
        g.drawRect(0, 0, width - 1, height - 1);

        // Draw message

        g.setColor(0xffffff);
        // Text starts 16 pixels below the top plus the scroll offset; the clip height equals the
        // limit used in run, so scrolling and drawing agree.
        int y = scrollOffset + 6 + 10;
        g.setClip(5, 5, width - 10, height - fh - 13);
        for (int i = 0; i < lines.length; ++i) {
            // Lines scrolled fully above the top are skipped, and drawing stops once y passes the
            // separator.
            if (y < -fh) {
                y += fh;
                continue;
            }

            g.drawString(lines[i], 6, y, Graphics.TOP | Graphics.LEFT);
            y += fh;
            if (y > height - fh - 5) {
                break;
            }
        }
        g.setClip(0, 0, width, height);

        g.setColor(0x3aef65);

        // Up arrow when text is hidden above; down arrow when the text reaches past the clip area.
        if (scrollOffset < 0) {
            drawArrow(g, width - 7, 5, width - 10, 10, width - 4, 10);
        }

        if (scrollOffset + lines.length * fh > height - fh - 13) {
            drawArrow(g, width - 7, height - fh - 12, width - 10,
                    height - fh - 17, width - 4, height - fh - 17);
        }

        g.setColor(0x6ccecf);

        if (leftLabel != null) {
            g.drawString(leftLabel, 5, height - 3,
                    Graphics.LEFT | Graphics.BOTTOM);
        }

        if (rightLabel != null) {
            g.drawString(rightLabel, width - 5, height - 3,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    private static void drawArrow(Graphics g, int x1, int y1, int x2, int y2,
            int x3, int y3) {
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x3, y3, x2, y2);
        g.drawLine(x1, y1, x3, y3);
    }

    /**
     * Inserts a newline before each character that would push the running width past the limit,
     * and restarts the count at existing newlines. For example, with 12-pixel characters and width
     * 30, the third character makes 36 > 30, so a break goes before it and counting restarts at
     * 12. A trailing newline is always added; null text or font gives null.
     */
    private static String wordWrap(String str, int width, Font font) {
        if (str == null || font == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(str);
        int charWidth = 0;
        int newlineCount = 0;
        char c;
        for (int idx = 0; idx < str.toCharArray().length; ++idx) {
            c = str.toCharArray()[idx];

            if (c == '\n') {
                charWidth = 0;
                continue;
            }

            charWidth += font.charWidth(c);
            if (charWidth > width) {
                sb.insert(idx + newlineCount, '\n');
                charWidth = font.charWidth(c);
                // inserted newlines shift later positions in sb
                ++newlineCount;
                continue;
            }
        }

        sb.append('\n');

        return sb.toString();
    }

    /**
     * Splits on lineBreak and keeps empty lines between consecutive breaks but adds none after a
     * final break: a, newline, newline, b, newline gives a, an empty string, b. Null or empty text
     * gives null.
     */
    private static String[] splitLines(String text, char lineBreak) {
        if ((text == null) || ("".equals(text))) {
            return null;
        }

        Vector lines = new Vector();

        int lastIdx = 0;
        int nextIdx = 0;
        int textLen = text.length();
        while ((lastIdx < textLen)
                && ((nextIdx = text.indexOf(lineBreak, lastIdx)) != -1)) {
            if (nextIdx == lastIdx) {
                lines.addElement("");
            } else {
                lines.addElement(text.substring(lastIdx, nextIdx));
            }
            lastIdx = nextIdx + 1;
        }
        if (lastIdx < textLen) {
            lines.addElement(text.substring(lastIdx));
        }

        String[] retval = new String[lines.size()];
        lines.copyInto(retval);

        return retval;
    }

    /**
     * Blocking entry point: resets the shared instance, starts a new worker thread, shows the
     * query, then waits, polling every 500 ms, until the worker loop ends. The loop ends only
     * through stop, reached from a soft-key press on another thread, or through an exception in
     * run. Returns saveData, which is null unless a download stored data.
     */
    public static byte[] runSaveDialog(int mode, MIDlet m, Canvas c,
            String text, String gameCode, int otherNum, String saveId,
            String user, String password, boolean retry) {
        if (instance == null) {
            instance = new SaveDialog(m, c);
        }

        SaveDialog.mode = mode;

        instance.finished = false;
        instance.running = true;
        // saveMode is set to MODE_LOAD here, so the prompt below is the download question and
        // confirming runs download.
        instance.saveMode = MODE_LOAD;
        instance.saveId = saveId;
        instance.gameCode = gameCode;
        instance.user = user.trim();
        instance.password = password.trim();
        instance.retry = retry;
        instance.saveData = null;
        instance.resultStatus = null;
        instance.running = true;
        new Thread(instance).start();

        if (instance.saveMode == MODE_SAVE) {
            instance.message = "是否上传存档？";
        } else if (instance.saveMode == MODE_LOAD) {
            instance.message = "是否下载存档？";
        }

        instance.setState(SaveDialog.STATE_QUERY);
        // Set after setState because STATE_QUERY leaves message unchanged. The body shows the
        // caller's text, the user name and the password on separate lines, then the prompt.
        instance.message = text + "\n" + "用户名:" + "\n" + user + "\n密码:" + "\n"
                + password + "\n" + instance.message;

        // busy is static; it is written here through the instance reference.
        instance.busy = true;

        while (true) {
            if (instance.finished) {
                break;
            }
            sleep(500);
        }

        instance.busy = false;

        return instance.saveData;
    }

    /**
     * Requests the save for gameCode and saveId, then reads the response table. respCode 200 with
     * a non-empty data array stores the bytes in saveData and moves to STATE_CLOSE; every other
     * outcome ends in STATE_FAILED. Returns the bytes on success, null otherwise.
     */
    private byte[] download() {
        byte[] data = null;
        StringBuffer buf = new StringBuffer();
        buf.append("gamecode=" + gameCode);
        buf.append("&saveid=" + saveId);
        buf.append("&u=" + encode(user));
        buf.append("&p=" + encode(password));

        Hashtable headers = new Hashtable();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        Network.HttpRequest req = null;

        // In Constants.LOADORSAVE mode the form fields go in the URL of a GET; otherwise they form
        // the POST body.
        if (mode == Constants.LOADORSAVE) {
            req = new Network.HttpRequest(this.downloadUrl + buf.toString(),
                    "GET", (byte[]) null, headers);
        } else {
            req = new Network.HttpRequest(this.downloadUrl, "POST",
                    buf.toString(), headers);
        }

        Hashtable rets = null;
        try {
            rets = Network.HttpRequest.send(req, retry, null);// 提交
        } catch (Exception e) {
            // A send that throws is tried once more with the retry flag inverted; an exception
            // from this second attempt leaves download and ends the worker loop through run's
            // catch.
            rets = Network.HttpRequest.send(req, !retry, null);  // 提交
        }
        
        String content = null;
        if (rets != null && rets.containsKey("contType")) {
            content = (String) rets.get("contType");
        }
        // Unless the first response reports content type audio/midi, the request is sent again and
        // that response replaces the first.
        if (!(content != null && content.equals("audio/midi"))) {
            try {
                rets = Network.HttpRequest.send(req, retry, null);// 提交
            } catch (Exception e) {
                rets = Network.HttpRequest.send(req, !retry, null);// 改变IP重试
            }
        }

        if (rets != null) {
            // 正常情况下结果非空
            if (rets.containsKey("respCode")) {
                saveData = null;

                byte[] content1 = null;

                try {
                    Object respCode = rets.get("respCode");
                    int st = Integer.parseInt(respCode.toString());
                    if (st == 200 && rets.containsKey("data")) {
                        // setState runs before message is assigned, so the specific text replaces
                        // the generic failure text that setState writes.
                        if (rets.get("data") == null) {
                            setState(STATE_FAILED);
                            message = "下载存档失败！！！！";
                            return null;
                        }

                        content1 = (byte[]) rets.get("data");
                        saveData = content1;

                        // An empty body counts as no stored save: saveData holds the empty array,
                        // but the state becomes STATE_FAILED.
                        if (content1.length > 0) {
                            data = content1;

                            message = "下载存档成功！\n" + "存档大小为"
                                    + content1.length + "字节。\n"
                                    + "请按“确定”继续游戏。";

                            setState(STATE_CLOSE);

                        } else {
                            setState(STATE_FAILED);
                            message = "存档不存在！！！！";
                        }

                    } else {
                        setState(STATE_FAILED);
                        message = "下载存档失败！！！！";
                    }
                } catch (Exception pe2) {
                    setState(STATE_FAILED);
                }
            }
        }
        // 结果为空或没有响应码：算作失败，不再重发
        if (state == STATE_UPLOADING) {
            setState(STATE_FAILED);
        }

        return data;
    }

    // 表单编码（UTF-8，%XX），使 & = + % 等字符按原样到达服务器
    private static String encode(String value) {
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (Exception e) {
            // Falls back to the platform default encoding if UTF-8 is unsupported.
            bytes = value.getBytes();
        }
        StringBuffer buf = new StringBuffer();
        // Only ASCII letters and digits pass through; every other byte becomes %XX with uppercase
        // hex, so a space gives %20 and a two-byte UTF-8 character gives two escapes.
        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 0xff turns the signed byte into 0..255, so both hex digit lookups stay
            // in range.
            int c = bytes[i] & 0xff;
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                buf.append((char) c);
            } else {
                buf.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return buf.toString();
    }
}
