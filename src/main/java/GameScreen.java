/*
 * Runs a script-driven picture-and-text game on a MIDP canvas, drawing every frame into a 240x240
 * off-screen image that paint copies centred onto the screen. startGame prepares the buffer and
 * the record store, then runLoop repeats a fixed cycle: updateByState advances the current scene
 * state, drawFrame paints on alternate passes, runStopRequests stops queued sounds, and shiftKeys
 * latches the key bits that keyPressed and keyReleased gathered. In the play state, runScript
 * decodes one bytecode command from script.bin into the shared registers and variables arrays, and
 * updateOp advances the commands that last several frames until each frees its slot in activeOps.
 * Nearly all state is static and shared. loadResources must finish before any script runs, and
 * initRecords must create the four records before saveGame or loadGame touch them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameScreen extends iScreen2.GameCanvas
        implements StringTables, FontMetrics, Runnable {

    /**
     * The 240x240 off-screen buffer that all drawing goes into through the static graphics field;
     * it stays null until startGame, so paint only clears the screen before then.
     */
    private Image backImage = null;
    /**
     * Height reserved below the play area; it stays 0 when the screen has no spare rows, and paint
     * draws the soft keys only when it is positive.
     */
    public static int softKeyBarHeight = 0;
    Advp midlet = null;

    /**
     * Stores the midlet, which supplies the app property, the stop flag, display updates and
     * platform requests used throughout the loop.
     */
    public GameScreen(Advp midlet) {
        this.midlet = midlet;
    }

    /**
     * Leaves midlet null, so only the other constructor suits startGame, which calls the midlet
     * every pass.
     */
    public GameScreen() {
    }

    /**
     * Only forwards to startGame, which does not return until the main loop ends and the midlet is
     * destroyed, so the caller should run this on a thread of its own while key events keep
     * arriving through keyPressed.
     */
    public void run() {
        startGame();
    }

    /**
     * Sets the text mode and line height, creates the drawing buffer, sizes the soft key bar and
     * the centring offsets, then initialises sound slots, records and keys before entering the
     * loop; every draw helper used later depends on graphics being set here.
     */
    public void startGame() {
        try {
            // textMode 0 draws with the platform Font; any other value switches to the bitmap font
            // sheets. A missing or non-numeric TXT property throws and is swallowed, keeping
            // textMode at its default of 0.
            textMode = Integer.parseInt(midlet.getAppProperty("TXT"));
        } catch (Throwable e) {
        }

        if (textMode == 0) {
            // lineHeight2 is the row step used by text layout, wrapping, plates and choices; the
            // bitmap font uses a fixed 12 that matches its glyph cells.
            lineHeight2 = FontMetrics.lineSpacing;
        } else {
            lineHeight2 = 12;
        }

        backImage = Image.createImage(240, 240);
        // graphics is the static context every draw helper writes to, so nothing may draw before
        // this line.
        graphics = backImage.getGraphics();

        // reserve room below the play area for the soft key bar
        if (screenHeight - 240 > 4) {
            // Worked example: on a 260-pixel-high screen the spare 20 rows exceed 4, so a 14-pixel
            // font line gets a 14-pixel bar, while a 24-pixel line falls back to 4. With 244 rows
            // or fewer the bar stays 0 and paint never draws soft keys.
            if (FontMetrics.lineHeight <= screenHeight - 240) {
                softKeyBarHeight = FontMetrics.lineHeight;
            } else {
                softKeyBarHeight = 4;
            }
        }

        // Centres the play area in what remains: a 240x320 screen with a 14-pixel bar gives
        // drawOffsetX 0 and drawOffsetY (320 - 14 - 240) / 2 = 33. A screen smaller than 240 gives
        // negative offsets, so the image edges are cropped.
        drawOffsetX = (screenWidth - 240) / 2;
        drawOffsetY = (screenHeight - softKeyBarHeight - 240) / 2;
        // Clips the buffer's graphics to its own 240x240 area; resetClip restores the same
        // rectangle before each frame.
        setClip(0, 0, 240, 240);

        // Sound slots and key state are reset around initRecords, which leaves sceneState 1 on
        // screen 0 so the first update goes straight to screen 2 and loads resources.
        resetSlots();
        initRecords();
        resetKeys();

        // main loop
        while (runLoop()) {
            // runLoop returns true only when an exception escaped one of its frames, so this loop
            // collects garbage and starts it again; a normal stop returns false and falls through
            // to shutdown.
            System.gc();
        }

        // Any exception from the midlet's shutdown calls is swallowed so run returns normally.
        try {
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
        } catch (Exception e) {
        }
    }

    /**
     * Called when the canvas is shown; it asks GraphicsUtil to play type 0 with index -1 and count
     * -1, the count startSound passes for looping sounds.
     */
    public void showNotify() {
        GraphicsUtil.playSound((byte) 0, (byte) -1, -1);
    }

    /**
     * Releases GraphicsUtil's resources when the canvas is hidden; switchScreen and the end of
     * runLoop call the same release.
     */
    public void hideNotify() {
        GraphicsUtil.release();
    }

    /**
     * Only records the key in keyBits through onKeyDown; game logic sees it after the next
     * shiftKeys latches keyBits into keyState.
     */
    public void keyPressed(int key) {
        onKeyDown(key);
    }

    /**
     * Clears the key's bit through onKeyUp; soft keys are ignored there because their press flags
     * are consumed by shiftKeys each pass.
     */
    public void keyReleased(int key) {
        onKeyUp(key);
    }

    /**
     * Turns soft key presses queued by the midlet in Advp.pendingSoftKey into key codes -6 and -7,
     * the codes onKeyDown maps to leftSoftPressed and rightSoftPressed. The queued values equal
     * the keyState bits those flags later raise. Clearing the field makes each queued press count
     * once; after the first match resets it to 0 the second test cannot also match.
     */
    public void handleSoftKeys() {
        if (Advp.pendingSoftKey == 131072) {
            keyPressed(-6);
            Advp.pendingSoftKey = 0;
        }
        if (Advp.pendingSoftKey == 262144) {
            keyPressed(-7);
            Advp.pendingSoftKey = 0;
        }
    }

    /**
     * Runs passes until the midlet reports stopped or sceneState reaches 6. It returns false on
     * either normal end and true only when an exception aborted a pass, which makes startGame call
     * it again.
     */
    public boolean runLoop() {
        try {
            while (!midlet.isStopped()) {
                // Both this stamp and the wait loop below truncate the clock to int, keeping their
                // difference consistent within one pass.
                frameTime = (int) System.currentTimeMillis();

                updateByState();
                // draw only every second frame
                if (redrawNeeded && halfFrame) {
                    // Draws only when redrawNeeded is set and on every second pass, so the screen
                    // refreshes at half the update rate while script timing counts update passes.
                    drawFrame();
                }
                halfFrame = !halfFrame;

                // Stops sounds requested during this update, after updateByState has issued its
                // starts.
                runStopRequests();

                // Latched after the update, so isKeyTapped in this pass compared against the
                // previous pass's state; keys gathered meanwhile count from the next pass.
                shiftKeys();

                if (1 == sceneState) {
                    try {
                        // Title screens idle an extra 50 ms per pass.
                        Thread.sleep(50L);
                    } catch (Exception ex) {
                    }
                }

                if (6 == sceneState) {
                    // State 6 ends the loop at once, returning false without reaching the release
                    // below.
                    return false;
                }
                // wait until at least 10 ms of the frame have passed
                for (long nowTime = (int) System.currentTimeMillis(); frameTime + 10 > nowTime; nowTime = (int) System.currentTimeMillis()) {
                    // Pads each pass to at least 10 ms: with frameTime 1000 and a current time of
                    // 1004 it sleeps 6 ms, then rechecks, since a sleep can end early or late.
                    Thread.sleep(frameTime + 10 - nowTime);
                }

                // Presents the canvas through the midlet, then feeds any soft key it queued into
                // onKeyDown for the next latch.
                midlet.updateDisplay(this);
                handleSoftKeys();
            }
            // Reached only when the midlet reports stopped; releases GraphicsUtil before returning
            // false.
            GraphicsUtil.release();

            return false;
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Resets the interpreter slots and registers, makes sure the four records of RS_NAME exist
     * with their fixed sizes, and finally enters the title flow on screen 0. Records are created
     * in id order because RecordStore assigns ids sequentially, which writeRecord relies on when
     * the store is new.
     */
    void initRecords() {
        setSoftLabels(null, null);
        // -1 means no command is in progress, so updateScript will decode a fresh one.
        scriptMode = -1;

        for (int i = 0; i < 4; i++) {
            activeOps[i] = -1;
            activeOpParams[i] = -1;
        }

        for (int i = 0; i < 241; i++) {
            registers[i] = 0;
        }

        // hasSaveData as shown always answers false.
        hasSaveData = hasSaveData();

        byte[] rdata = new byte[3];
        // Default settings record: the first byte is 100, then volume level 2 and text speed 2 in
        // the same positions saveGame writes and loadGame reads.
        rdata[0] = 100;
        rdata[1] = 2;
        rdata[2] = 2;
        if (false == writeRecord("RS_NAME", 1, 3, rdata)) {
            Debug.print("ERR: a_initRS(MENU)");
        }

        // Record 2 holds 32 four-byte flags, variables 0-31, 128 bytes.
        if (false == writeRecord("RS_NAME", 2, 128, null)) {
            Debug.print("ERR: a_initRS(FLAG_OVER)");
        }

        // Record 3 holds 10 four-byte global variables, 33-42, 40 bytes.
        if (false == writeRecord("RS_NAME", 3, 40, null)) {
            Debug.print("ERR: a_initRS(FLAG_GLOBAL)");
        }

        // Record 4 holds three save slots of 1340 bytes: 86 local variables (344), the script
        // position (4), 241 registers (964) and seven time fields (28), and 3 x 1340 = 4020. A new
        // record is zero-filled, which drawRecords reads as an empty slot.
        if (false == writeRecord("RS_NAME", 4, 4020, null)) {
            Debug.print("ERR: a_initRS(FLAG_LOCAL)");
        }

        // State 1 with screen 0 makes the next updateScreen switch to screen 2, which loads
        // resources and opens the title menu.
        changeState(1);
        switchScreen(0, true);
    }

    /**
     * Paints a loading message, initialises sound, loads the fixed images and reads the script
     * with its label table. Returns false only when sound setup or script reading fails; it then
     * shows screen 104, whose dialog either retries from screen 2 or quits. Image failures are
     * swallowed, leaving the remaining entries null, which the draw helpers skip or reload by
     * name.
     */
    boolean loadResources() {
        boolean success = true;
        Font font = FontMetrics.font;

        InputStream stream = null;
        DataInputStream data = null;

        setColorRgb(0, 0, 0);
        fillRect(0, 0, 240, 240);
        if (textMode == 0) {
            // Anchor 4 + 32 centres the text on (120, 96) both ways, as decoded by
            // drawStyledString.
            drawStyledString(font, "Now Loading", 120, 96, 0, 4 + 32);
        } else {
            drawStyledString(font, "Now Loading", 120, 96, 0, 4 + 32);
        }

        // Flushes the loading screen now, because the loads below block this thread.
        repaint();
        serviceRepaints();

        loadPercent = 0;
        // startLoad sets loadRequested before returning, so the wait below ends at once on this
        // thread.
        startLoad(4);
        loadPercent = 10;
        while (!loadRequested) {
        }

        if (success) {
            try {
                // Sound setup failure is the first hard failure: it skips every later step and
                // routes to the error screen.
                GraphicsUtil.init(bgmResourceNames);
            } catch (Exception ex) {
                success = false;
            }
        }
        if (success) {
            loadPercent = 40;
            int currentResource = 0;
            try {
                // Sprite images 0-39, then the UI images: 67 (text cursor), 64-66 and 61-63
                // (highlighted and plain title rows), 60 (title background) and 68 (text box). An
                // exception stops loading here without failing the method.
                for (; currentResource < 40; currentResource++) {
                    images[currentResource] = GraphicsUtil.loadImage(resourceNames[currentResource]);
                }
                images[67] = GraphicsUtil.loadImage(resourceNames[67]);

                for (int j1 = 0; j1 < 3; j1++) {
                    images[64 + j1] = GraphicsUtil.loadImage(resourceNames[64 + j1]);
                    images[61 + j1] = GraphicsUtil.loadImage(resourceNames[61 + j1]);
                }
                images[60] = GraphicsUtil.loadImage(resourceNames[60]);
                images[68] = GraphicsUtil.loadImage(resourceNames[68]);
            } catch (Exception ex) {
            }
        }

        // script bytes and the little-endian offset table
        if (success) {
            // 10 KB read buffer shared by both resource reads.
            byte[] tempbuffer = new byte[10240];
            loadPercent = 90;
            try {
                InputStream scriptStream = this.getClass().getResourceAsStream("script.bin");
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int h;
                // Reads script.bin in chunks until read returns 0 or -1, so the whole bytecode
                // sits in scriptBytes. A missing resource makes getResourceAsStream return null
                // and the read throw, failing the load.
                while ((h = scriptStream.read(tempbuffer)) > 0) {
                    buffer.write(tempbuffer, 0, h);
                }
                scriptBytes = buffer.toByteArray();
                buffer.close();
                scriptStream.close();

                InputStream offsetStream = this.getClass().getResourceAsStream("script_l.bin");
                ByteArrayOutputStream offsetBuffer = new ByteArrayOutputStream();
                while ((h = offsetStream.read(tempbuffer)) > 0) {
                    offsetBuffer.write(tempbuffer, 0, h);
                }
                byte[] temp = offsetBuffer.toByteArray();
                // Each four bytes are one little-endian label offset: bytes 0x10 0x02 0x00 0x00
                // give 0x210 = 528. scriptOffsets has 1024 entries, so a table file longer than
                // 4096 bytes throws and fails the load; a trailing partial entry is ignored.
                for (int g = 0; g < temp.length / 4; g++) {
                    scriptOffsets[g] = temp[4 * g + 0] & 0x000000ff;
                    scriptOffsets[g] |= (temp[4 * g + 1] << 8) & 0x0000ff00;
                    scriptOffsets[g] |= (temp[4 * g + 2] << 16) & 0x00ff0000;
                    scriptOffsets[g] |= (temp[4 * g + 3] << 24) & 0xff000000;
                }
                offsetBuffer.close();
                offsetStream.close();
            } catch (Exception ex) {
                success = false;
            }
        }

        if (success) {
            loadPercent = 100;
            // setLoadDone(false) leaves loadDone unchanged; the success path only reports the
            // percentage.
            setLoadDone(false);
        } else {
            try {
                if (null != stream) {
                    stream.close();
                    stream = null;
                }
                if (null != data) {
                    data.close();
                    data = null;
                }
            } catch (Exception ex) {
            }
            // On failure the black screen is pushed and screen 104 shown, so the caller's return
            // check stops further setup.
            setLoadDone(true);
            drawLoading(4);
            switchScreen(104, true);
        }

        return success;
    }

    boolean hasSaveData() {
        return false;
    }

    /**
     * Per-pass handler for sceneState 1, chosen by screenId. The boot path runs 0 to 2 to 3:
     * screen 2 loads everything and opens the title menu. Screens 100 to 105 are two-button
     * dialogs driven by the soft keys.
     */
    void updateScreen() {
        switch (screenId) {
            case 0:
                switchScreen(2, true);
                break;
            case 1:
                showTitle();
                break;
            case 2:
                startNewGame();
                break;
            case 3:
                updateTitleMenu();
                break;
            case 100:
                updateSaveDialog();
                break;
            case 101:
                updateConfirm();
                break;
            case 102:
                updateExitDialog();
                break;
            case 103:
                updateQuitDialog();
                break;
            case 104:
                updateEndDialog();
                break;
            case 105:
                updateLoadDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Releases GraphicsUtil resources, sets the soft key labels for the target screen and records
     * it as screenId for updateScreen and drawBackground. Only screen 3 resets its cursor, to row
     * 0 of 3; clearBackground false keeps the previous buffer contents behind screens that draw
     * nothing themselves.
     */
    void switchScreen(int id, boolean refresh) {
        GraphicsUtil.release();

        switch (id) {
            case 0:
                clearBackground = false;
                setSoftLabels(null, null);
                break;
            case 1:
                clearBackground = false;
                setSoftLabels(null, null);
                break;
            case 2:
                clearBackground = false;
                setSoftLabels(null, null);
                break;
            case 3:
                menuValues[0] = 0;
                menuMax[0] = 3;
                setSoftLabels(null, menuCommands[9]);
                break;
            case 100:
                clearBackground = false;
                setSoftLabels(menuCommands[2], menuCommands[3]);
                break;
            case 101:
                clearBackground = false;
                break;
            case 102:
                clearBackground = false;
                setSoftLabels(menuCommands[5], menuCommands[4]);
                break;
            case 103:
                clearBackground = false;
                break;
            case 104:
                clearBackground = false;
                break;
            case 105:
                clearBackground = false;
                setSoftLabels(menuCommands[2], menuCommands[6]);
                break;
            default:
                break;
        }
        screenId = id;
    }

    /**
     * Draws a box and an empty progress bar, flushes them, then blocks on loadServer. Success
     * saves settings and the merged flags (group 1) and continues to screen 2; failure blacks the
     * screen and opens dialog 102, whose keys retry screen 2 or screen 1.
     */
    void showTitle() {
        setColorRgb(0, 0, 0);
        fillRect(0, 0, 240, 240);

        drawTitleBox(14, 114);
        drawProgressBar(0, 16, 116);
        repaint();
        serviceRepaints();

        startLoad(2);

        if (loadServer()) {
            saveGame(1, 0);
            setLoadDone(true);
            switchScreen(2, true);
        } else {
            setLoadDone(true);
            drawLoading(5);
            switchScreen(102, true);
        }
    }

    /**
     * Loads resources, then opens the title menu. A failed load returns while screen 104, set by
     * loadResources, stays current. loadGame(2, 0) restores settings, flags and global variables
     * but no slot, since group 2 stops before the slot block, and its closing resetTextState
     * reapplies the loaded volume.
     */
    void startNewGame() {
        hasSaveData = hasSaveData();
        if (hasSaveData) {
            volumeLevel = 2;
            textSpeed = 2;
            resetState();
        }
        if (false == loadResources()) {
            return;
        }
        gameStarted = true;

        resetSlots();
        switchScreen(3, true);

        menuTick = 0;
        applyVolume(0, volumeLevel);
        applyVolume(1, volumeLevel);
        loadGame(2, 0);
    }

    /**
     * Handles one input per pass in priority order: left soft opens the system menu, right soft
     * stops the midlet, fire acts on the highlighted row, otherwise up and down move the cursor.
     * Moving wraps: row 0 up gives -1, which clampWrap turns into 2.
     */
    void updateTitleMenu() {
        if (isKeyTapped(131072)) {
            changeState(4);
        } else if (isKeyTapped(262144)) {
            midlet.setStopped();
        } else if (isOkTapped(true)) {
            if (0 == menuValues[0]) {
                // start new game
                resetState();
                changeState(2);
                // changeState set redrawNeeded; clearing it skips drawing until updateScript sets
                // it again on its first pass.
                redrawNeeded = false;
            } else if (1 == menuValues[0]) {
                // load game
                changeState(7);
            } else if (2 == menuValues[0]) {
                // system menu
                changeState(4);
            }
            menuTick++;
        } else {
            if (isKeyTappedBit(8192, false)) {
                menuValues[0]--;
            }
            if (isKeyTappedBit(32768, false)) {
                menuValues[0]++;
            }
            menuValues[0] = clampWrap(menuValues[0], 0, menuMax[0] - 1, true);
        }
    }

    /**
     * Left soft restarts the boot path at screen 0; right soft sets state 6, which ends runLoop.
     */
    void updateSaveDialog() {
        if (isKeyTapped(131072)) {
            switchScreen(0, true);
        }
        if (isKeyTapped(262144)) {
            changeState(6);
        }
    }

    /**
     * Left soft resets coins to 100 and opens the server URL through updateLoad; a failed request
     * shows screen 105.
     */
    void updateConfirm() {
        if (isKeyTapped(131072)) {
            coins = 100;
            updateLoad(coins);
        }
        if (isKeyTapped(262144)) {
            changeState(6);
        }
    }

    /**
     * Shown after loadServer fails: left soft goes to screen 2 and loads resources anyway, right
     * soft returns to screen 1 and retries the server.
     */
    void updateExitDialog() {
        if (isKeyTapped(131072)) {
            switchScreen(2, true);
        }
        if (isKeyTapped(262144)) {
            switchScreen(1, true);
        }
    }

    /**
     * Left soft goes to screen 2; right soft sets state 6 to end the loop.
     */
    void updateQuitDialog() {
        if (isKeyTapped(131072)) {
            switchScreen(2, true);
        }
        if (isKeyTapped(262144)) {
            changeState(6);
        }
    }

    /**
     * Shown when loadResources fails: left soft retries from screen 2, right soft ends the loop.
     */
    void updateEndDialog() {
        if (isKeyTapped(131072)) {
            switchScreen(2, true);
        }
        if (isKeyTapped(262144)) {
            changeState(6);
        }
    }

    void updateLoadDialog() {
        // The && calls openUrl only on a left soft tap; a failed request shows screen 105 again.
        // Right soft returns to the title menu.
        if (isKeyTapped(131072) && false == openUrl(0)) {
            drawLoading(6);
            switchScreen(105, true);
        }
        if (isKeyTapped(262144)) {
            switchScreen(3, true);
        }
    }

    /**
     * Clears the buffer only when clearBackground is set; switchScreen clears that flag for most
     * screens, so earlier pixels stay until a screen repaints them.
     */
    void drawBackground() {
        if (clearBackground) {
            setColorRgb(0, 0, 0);
            fillRect(0, 0, 240, 240);
        }

        if (3 == screenId) {
            drawTitleMenu();
        }
    }

    /**
     * Draws the title background, then three rows 20 pixels apart from y 160, centred on x 120:
     * the selected row uses images 64-66, the others 61-63.
     */
    void drawTitleMenu() {
        drawImageTransformed(images[60], 0, 0);

        for (int j = 0; j < 3; j++) {
            if (j == menuValues[0]) {
                drawImageAt(images[64 + j], 120, 160 + 20 * j, Graphics.TOP | Graphics.HCENTER);
            } else {
                drawImageAt(images[61 + j], 120, 160 + 20 * j, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Centres the first label one label width left of x, the separator at x and the last label one
     * width right of x. The chosen side (menuValues[3] 0 for the first label) is drawn in palette
     * 3, the rest in palette 1.
     */
    void drawYesNo(int x, int y) {
        Font font = FontMetrics.font;
        int yesX;
        int slashX;
        int noX;
        if (textMode == 0) {
            yesX = x - font.stringWidth(yesNoLabels[0]);
            slashX = x;
            noX = x + font.stringWidth(yesNoLabels[2]);
        } else {
            yesX = x - stringWidth(yesNoLabels[2]);
            slashX = x;
            noX = x + stringWidth(yesNoLabels[2]);
        }

        if (0 == menuValues[3]) {
            drawStyledString(font, yesNoLabels[0], yesX, y, 3, 4 + 32);
            drawStyledString(font, yesNoLabels[1], slashX, y, 1, 4 + 32);
            drawStyledString(font, yesNoLabels[2], noX, y, 1, 4 + 32);
        } else {
            drawStyledString(font, yesNoLabels[0], yesX, y, 1, 4 + 32);
            drawStyledString(font, yesNoLabels[1], slashX, y, 1, 4 + 32);
            drawStyledString(font, yesNoLabels[2], noX, y, 3, 4 + 32);
        }
    }

    /**
     * Blacks the whole buffer and flushes it to the screen at once; callers then switch screens.
     */
    void drawLoading(int percent) {
        setColorRgb(0, 0, 0);
        fillRect(0, 0, 240, 240);
        repaint();
        serviceRepaints();
    }

    /**
     * Opens the server URL; on failure blacks the screen and shows dialog 105, whose left soft
     * retries.
     */
    void updateLoad(int id) {
        if (false == openUrl(id)) {
            drawLoading(1);
            switchScreen(105, true);
        }
    }

    /**
     * Asks the server for a URL over an HTTP request and hands the reply text to platformRequest.
     * A reply starting with ERR, a status other than 200 or any I/O exception returns false; the
     * catch closes whatever is still open.
     */
    boolean openUrl(int id) {
        boolean success = true;
        InputStream stream = null;
        HttpConnection conn = null;

        try {
            // Opens the connection read-only with timeouts requested.
            conn = (HttpConnection) Connector.open(baseUrl + "u_cmd.php?c=url&apid=APPID", Connector.READ, true);

            if (HttpConnection.HTTP_OK != conn.getResponseCode()) {
                Debug.print("ERR: connectSite");
                throw new Exception();
            }

            stream = conn.openInputStream();

            byte[] b2 = readReply(stream);
            int length = b2.length;
            stream.close();
            stream = null;
            conn.close();
            conn = null;

            // The reply goes through bytesToString, so in bitmap text mode it is treated as a
            // string table index like script text.
            String str = bytesToString(b2, 0, length);

            if (str.startsWith("ERR")) {
                success = false;
            }
            if (success) {
                midlet.platformRequest(str);
            }
        } catch (Exception ex) {
            try {
                if (null != stream) {
                    stream.close();
                    stream = null;
                }
                if (null != conn) {
                    conn.close();
                    conn = null;
                }
            } catch (Exception ex2) {
            }
            success = false;
        }
        return success;
    }

    /**
     * Scans ruleCodes up to its -1 terminator and returns the position of ruleCode, which is the
     * image index for that sprite: 110 gives 6. An unknown code returns 0, the first image.
     */
    int indexOfRule(int ruleCode) {
        for (int i = 0; 0 <= ruleCodes[i]; i++) {
            if (ruleCode == ruleCodes[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Left edge of an overlay frame. Type 0 uses the table x; any other type mirrors it inside the
     * base image width regX: regX 100, x 10 and width 20 give 100 - 10 - 20 = 70.
     */
    int spriteX(int idx, int regX, int type) {
        if (0 == type) {
            return spriteOffsets[idx][0];
        }
        return regX - spriteOffsets[idx][0] - spriteWidth(idx);
    }

    /**
     * spriteOffsets rows hold x then y and spriteSizes rows width then height, indexed the same
     * way.
     */
    int spriteY(int idx) {
        return spriteOffsets[idx][1];
    }

    int spriteWidth(int idx) {
        return spriteSizes[idx][0];
    }

    int spriteHeight(int idx) {
        return spriteSizes[idx][1];
    }

    /**
     * Per-pass driver for sceneState 2: replays audio after a load, decodes the next command when
     * none is active, otherwise advances the active ones, updates the soft key labels and then
     * handles player actions.
     */
    void updateScript() {
        boolean end = true;

        redrawNeeded = true;

        // replay the music and sound effects after a load
        if (textRefresh) {
            // After loadGame, textRefresh restarts the music and sound remembered in registers 237
            // and 239; only looping entries keep an index, since runScript clears it for other
            // modes. Channel 1 indices are offset by 8 exactly as case 41 starts them.
            if (0 <= registers[237]) {
                startSound(0, registers[237], 1 == registers[238]);
            }
            if (0 <= registers[239]) {
                startSound(1, 8 + registers[239], 1 == registers[240]);
            }
            textRefresh = false;
        }

        if (-1 == scriptMode) {
            // Nothing runs until loadResources has filled scriptBytes. savePos records where this
            // command starts, which saves, the log and a slot restore go back to.
            if (null != scriptBytes) {
                actionReady = false;
                scriptMode = 1;
                savePos = scriptPos;
                runScript();
            }
        } else if (1 == scriptMode) {
            // canAct starts true and is cleared while a quake, move or fade (ops 31, 14, 30) is
            // active; end stays true only if every slot was free, which returns to decoding on the
            // next pass.
            canAct = true;
            for (int i = 0; i < 4; i++) {
                if (-1 != activeOps[i]) {
                    end = false;
                    updateOp(i);
                    if (31 == activeOps[i] || 14 == activeOps[i] || 30 == activeOps[i]) {
                        canAct = false;
                    }
                }
            }

            // Labels are set once on the pass where actions become possible and cleared once when
            // they stop, not every pass. The right label appears only when registers[22] holds an
            // action.
            if (actionReady && canAct) {
                if (!softLabelsShown) {
                    softLabelsShown = true;
                    if (sceneState != 9) {
                        if (registers[22] == 0) {
                            setSoftLabels(commandLabels[registers[20]], null);
                        } else {
                            setSoftLabels(commandLabels[registers[20]], commandLabels[registers[22]]);
                        }
                    }
                }
            } else if (softLabelsShown) {
                softLabelsShown = false;
                setSoftLabels(null, null);
            }
            if (end) {
                scriptMode = -1;
            }
        }

        // actionSignal is a one-pass pulse: set below by a soft key jump, it is seen by updateOp
        // on the next pass, which ends the waiting text or choice op, and then cleared here.
        actionSignal = false;
        if (sceneState != 9 && actionReady && canAct) {
            // Mask 8196 contains the up key bit 0x2000, so up opens the log when at least one
            // message was logged. If text was hidden, the first press only shows it.
            if (isKeyTapped(8196) && logPositions[0] != -1) {
                // open the text log
                if (textVisible) {
                    // logIndex -1 means the current message; updateLog steps to 0 for the newest
                    // logged one.
                    logIndex = -1;
                    actionReady = false;
                    changeState(9);
                } else {
                    textVisible = true;
                }
            } else {
                int action = 0;
                int param = 0;

                // Left soft takes action and parameter from registers 20 and 21, right soft from
                // 22 and 23, as set by the SOFT KEY command; no tap leaves action 0, which does
                // nothing.
                if (isKeyTapped(131072)) {
                    action = registers[20];
                    param = registers[21];
                } else if (isKeyTapped(262144)) {
                    action = registers[22];
                    param = registers[23];
                }

                switch (action) {
                    case 1:
                        // Action 1 jumps to label param; the pulse makes updateOp release the text
                        // or choice op next pass so the jump target runs.
                        scriptPos = scriptOffsets[param];
                        actionSignal = true;
                        break;
                    case 2:
                        // Action 2 opens the save slot screen and 3 the system menu; resetting
                        // softLabelsShown makes the labels reappear on return.
                        changeState(8);
                        softLabelsShown = false;
                        break;
                    case 3:
                        changeState(4);
                        softLabelsShown = false;
                        break;
                    case 4:
                        // toggle text visibility
                        if (!textVisible) {
                            textVisible = true;
                            break;
                        }
                        textVisible = false;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads a little-endian signed 16-bit value and advances scriptPos by 2: bytes 0x34 0x12 give
     * 0x1234 and 0xFF 0xFF give -1, because the high byte keeps its sign and the low byte is
     * masked.
     */
    short readShort() {
        short first = scriptBytes[scriptPos++];
        return (short) (scriptBytes[scriptPos++] << 8 | first & 0xff);
    }

    /**
     * Decodes one command at scriptPos into registers or variables. Commands that finish at once
     * set next to false; the rest are queued into a free activeOps slot for updateOp. Jumps go
     * through scriptOffsets, so every label operand is an index into that table.
     */
    void runScript() {
        short command = readShort();
        short slot = 0;
        boolean runNext = false;
        boolean next = true;
        int[] temp3 = {0, 0, 0, 0, 0, 0};
        int j = 0;
        int arg0 = 0;
        int arg1 = 0;
        int arg2 = 0;
        int arg3 = 0;

        // -1 ends the script; state 5 sends the game back to the title on the next update.
        if (-1 == command) {
            sceneState = 5;
            return;
        }
        // codes of 100 and above run the following command at once
        if (100 <= command) {
            // Example: 120 becomes TEXT with runNext set, so the following command is decoded
            // right after it in the same pass. The log (state 9) disables chaining so a replay
            // decodes only the message.
            if (sceneState != 9) {
                runNext = true;
            }
            command -= 100;
        }
        switch (command) {
            // WAIT
            case 0:
                // WAIT: registers[0] is the pass target and registers[1] the counter updateOp
                // increments.
                registers[0] = readShort();
                registers[1] = 0;
                break;

            // IF
            case 1:
                // IF reads five operands: variable index, comparison, value, label if true, label
                // otherwise. A negative value names a variable: -7 reads variables[7]. Comparisons
                // 0-5 are ==, !=, >, <, >=, <=; with variables[5] = 3, comparison 2 and value 2, 3
                // > 2 picks the first label. An unknown comparison takes the second label.
                temp3[0] = readShort();
                temp3[1] = readShort();
                temp3[2] = readShort();
                temp3[3] = readShort();
                temp3[4] = readShort();
                if (0 > temp3[2]) {
                    temp3[2] = variables[temp3[2] * -1];
                }
                temp3[5] = temp3[4];
                if (0 == temp3[1] && variables[temp3[0]] == temp3[2]) {
                    temp3[5] = temp3[3];
                }
                if (1 == temp3[1] && variables[temp3[0]] != temp3[2]) {
                    temp3[5] = temp3[3];
                }
                if (2 == temp3[1] && variables[temp3[0]] > temp3[2]) {
                    temp3[5] = temp3[3];
                }
                if (3 == temp3[1] && variables[temp3[0]] < temp3[2]) {
                    temp3[5] = temp3[3];
                }
                if (4 == temp3[1] && variables[temp3[0]] >= temp3[2]) {
                    temp3[5] = temp3[3];
                }
                if (5 == temp3[1] && variables[temp3[0]] <= temp3[2]) {
                    temp3[5] = temp3[3];
                }
                scriptPos = scriptOffsets[temp3[5]];
                next = false;
                break;

            // SELLABEL
            case 2:
                // SELLABEL: registers 3 and 4 hold the question's byte length and offset, and its
                // bytes are skipped. registers[6] is the choice count, up to the four entries
                // cleared next.
                registers[2] = 0;
                registers[3] = readShort();
                registers[4] = scriptPos;
                scriptPos += registers[3];
                registers[5] = readShort();
                registers[6] = readShort();

                questionText = null;
                // All four choice records are cleared first; record a uses registers 7 + 3a
                // (target label), 8 + 3a (text length) and 9 + 3a (text offset), so choice 1 lives
                // at 10, 11 and 12.
                for (int a = 0; a < 4; a++) {
                    choiceTexts[a] = null;
                    temp3[0] = 7 + a * 3;
                    registers[temp3[0] + 0] = -1;
                    registers[temp3[0] + 1] = 0;
                    registers[temp3[0] + 2] = 0;
                }
                for (int a = 0; a < registers[6]; a++) {
                    temp3[0] = 7 + a * 3;
                    registers[temp3[0] + 0] = readShort();
                    registers[temp3[0] + 1] = readShort();
                    registers[temp3[0] + 2] = scriptPos;
                    scriptPos += registers[temp3[0] + 1];
                    // Clearing registers[197] hides the message box while the choices show.
                    registers[197] = 0;
                }

                // choiceSelecting makes the first key press only arm the selection; drawChoices
                // shows no highlight until then.
                choiceSelecting = true;
                clearLog();
                break;

            // JUMP
            case 3:
                // JUMP moves to the label's offset and is not queued.
                temp3[0] = readShort();
                scriptPos = scriptOffsets[temp3[0]];
                next = false;
                break;

            // SET
            case 4:
                // SET: target variable, operation, value; a negative value names a variable as in
                // IF. Operations 0-5 are =, +=, -=, *=, /=, %=.
                temp3[0] = readShort();
                temp3[1] = readShort();
                temp3[2] = readShort();
                if (0 > temp3[2]) {
                    temp3[2] = variables[temp3[2] * -1];
                }
                if (0 == temp3[1]) {
                    variables[temp3[0]] = temp3[2];
                }
                if (1 == temp3[1]) {
                    variables[temp3[0]] += temp3[2];
                }
                if (2 == temp3[1]) {
                    variables[temp3[0]] -= temp3[2];
                }
                if (3 == temp3[1]) {
                    variables[temp3[0]] *= temp3[2];
                }
                if (4 == temp3[1]) {
                    variables[temp3[0]] /= temp3[2];
                }
                if (5 == temp3[1]) {
                    variables[temp3[0]] %= temp3[2];
                }
                // global flags are stored right away
                if (temp3[0] >= 33 && temp3[0] < 43) {
                    // saveGame(2, 0) writes settings, flags 0-31 and globals 33-42 together.
                    saveGame(2, 0);
                }
                next = false;
                break;

            // RANDOM
            case 5:
                // RANDOM stores a value in the inclusive range of its two operands; see
                // randomRange.
                temp3[0] = readShort();
                temp3[1] = readShort();
                temp3[2] = readShort();
                variables[temp3[0]] = randomRange(temp3[1], temp3[2]);
                next = false;
                break;

            // CHAPTER
            case 6:
                // CHAPTER stores a number that saves keep in registers[19] and the slot list shows
                // as the slot's name.
                registers[19] = readShort();
                next = false;
                break;

            // SOFT KEY
            case 7:
                // SOFT KEY: side (1 left, anything else right), action, parameter, enabled.
                // Disabled stores action 0 but keeps the parameter; updateScript reads these when
                // a soft key is tapped.
                temp3[0] = readShort();
                temp3[1] = readShort();
                temp3[2] = readShort();
                temp3[3] = readShort();
                if (temp3[0] == 1) {
                    if (temp3[3] == 0) {
                        registers[20] = 0;
                    } else {
                        registers[20] = temp3[1];
                    }
                    registers[21] = temp3[2];
                } else {
                    if (temp3[3] == 0) {
                        registers[22] = 0;
                    } else {
                        registers[22] = temp3[1];
                    }
                    registers[23] = temp3[2];
                }
                next = false;
                break;

            // sprite
            case 10:
                // Sprite command: slot 0-6 selects a 23-register block from 24 + 23 * slot.
                // Offsets used: +0 rule code (negative to remove), +1 transform, +11 effect, +12
                // layer, +13/+14 position, +15/+16 slide offset, +17/+18 slide step, +19/+20 image
                // index, +21/+22 wipe width and step. The command stays queued as op 10 until its
                // effect settles.
                slot = readShort();
                j = 24 + 23 * slot;
                registers[j + 0] = readShort();
                registers[j + 1] = readShort();
                registers[j + 11] = readShort();
                registers[j + 12] = readShort();
                registers[j + 13] = readShort();
                registers[j + 14] = readShort();
                registers[j + 2] = 0;
                registers[j + 7] = 0;
                // Effects 1, 31 and 41 slide in from 32 pixels above at 4 pixels per pass,
                // reaching 0 in 8 passes. For removal (negative code) all signs flip and y is
                // moved up 32, so the sprite starts in place and slides up out of position.
                if (1 == registers[j + 11] || 31 == registers[j + 11] || 41 == registers[j + 11]) {
                    arg0 = 0;
                    arg1 = -32;
                    arg2 = 0;
                    arg3 = 4;
                    if (0 > registers[j + 0]) {
                        arg0 *= -1;
                        arg1 *= -1;
                        arg2 *= -1;
                        arg3 *= -1;
                        registers[j + 14] -= 32;
                    }
                }
                // Effects 2, 32 and 42 slide from 32 below, 3, 33 and 43 from 32 left, and 4, 34
                // and 44 from 32 right, each flipped the same way for removal.
                if (2 == registers[j + 11] || 32 == registers[j + 11] || 42 == registers[j + 11]) {
                    arg0 = 0;
                    arg1 = 32;
                    arg2 = 0;
                    arg3 = -4;
                    if (0 > registers[j + 0]) {
                        arg0 *= -1;
                        arg1 *= -1;
                        arg2 *= -1;
                        arg3 *= -1;
                        registers[j + 14] += 32;
                    }
                }
                if (3 == registers[j + 11] || 33 == registers[j + 11] || 43 == registers[j + 11]) {
                    arg0 = -32;
                    arg1 = 0;
                    arg2 = 4;
                    arg3 = 0;
                    if (0 > registers[j + 0]) {
                        arg0 *= -1;
                        arg1 *= -1;
                        arg2 *= -1;
                        arg3 *= -1;
                        registers[j + 13] -= 32;
                    }
                }
                if (4 == registers[j + 11] || 34 == registers[j + 11] || 44 == registers[j + 11]) {
                    arg0 = 32;
                    arg1 = 0;
                    arg2 = -4;
                    arg3 = 0;
                    if (0 > registers[j + 0]) {
                        arg0 *= -1;
                        arg1 *= -1;
                        arg2 *= -1;
                        arg3 *= -1;
                        registers[j + 13] += 32;
                    }
                }
                registers[j + 15] = arg0;
                registers[j + 16] = arg1;
                registers[j + 17] = arg2;
                registers[j + 18] = arg3;

                arg0 = 0;
                arg1 = 0;
                // Strip wipes (11-14 and 31-34) run the wipe width from -20 to 0 at 1 per pass
                // when appearing, or from 20 at -1 when removed: 20 passes. Effects 21-24 and
                // 41-44 run from ±255 in steps of 15, 17 passes. Each start is a multiple of its
                // step so updateOp can reach exactly 0.
                if (11 == registers[j + 11] || 12 == registers[j + 11] || 13 == registers[j + 11]
                        || 14 == registers[j + 11] || 31 == registers[j + 11] || 32 == registers[j + 11]
                        || 33 == registers[j + 11] || 34 == registers[j + 11]) {
                    if (0 > registers[j + 0]) {
                        arg0 = 20;
                        arg1 = -1;
                    } else {
                        arg0 = -20;
                        arg1 = 1;
                    }
                }
                if (21 == registers[j + 11] || 22 == registers[j + 11] || 23 == registers[j + 11]
                        || 24 == registers[j + 11] || 41 == registers[j + 11] || 42 == registers[j + 11]
                        || 43 == registers[j + 11] || 44 == registers[j + 11]) {
                    if (0 > registers[j + 0]) {
                        arg0 = 255;
                        arg1 = -15;
                    } else {
                        arg0 = -255;
                        arg1 = 15;
                    }
                }
                // A positive code is looked up to get the image index; a negative code keeps the
                // old index so a leaving sprite stays drawn until its effect ends.
                if (0 < registers[j + 0]) {
                    registers[j + 19] = indexOfRule(registers[j + 0]);
                }
                registers[j + 21] = arg0;
                registers[j + 22] = arg1;
                // A valid index is made visible at once; with no index and effect 0 the slot is
                // hidden.
                if (0 <= registers[j + 19]) {
                    registers[j + 20] = registers[j + 19];
                } else if (0 == registers[j + 11]) {
                    registers[j + 20] = -1;
                }
                break;

            // BACKGROUND
            case 11:
                // BACKGROUND: image number (1-based), transform, a flag, x and y. Number n maps to
                // image slot 52 + n - 1, so 1 gives 52; 0 gives -1 and no background. Only the
                // clearing case is queued, as op 11, which ends on its first update.
                registers[185] = readShort();
                registers[187] = readShort();
                registers[188] = readShort();
                registers[189] = readShort();
                registers[190] = readShort();
                registers[185]--;
                if (0 <= registers[185]) {
                    registers[186] = 52 + registers[185];
                    next = false;
                } else {
                    registers[186] = -1;
                }
                break;

            // TRACE
            case 12:
                // TRACE sets the base animation frame to three times the operand and restarts the
                // frame counters drawSprites steps through.
                slot = readShort();
                j = 24 + 23 * slot;
                registers[j + 2] = readShort() * 3;
                registers[j + 5] = 0;
                registers[j + 6] = 0;
                next = false;
                break;

            // TRPAT
            case 13:
                // TRPAT sets the pattern frame drawSprites shows on alternate pairs of passes.
                slot = readShort();
                j = 24 + 23 * slot;
                registers[j + 7] = readShort();
                next = false;
                break;

            // TRROT: move a sprite in 8.8 fixed point steps
            case 14:
                // Target x and y are kept in 8.8 fixed point; registers[196] is the step count and
                // 194/195 the per-step deltas from the current position. Moving x from 10 to 50 in
                // 4 steps gives (12800 - 2560) / 4 = 2560, ten pixels per step.
                registers[191] = readShort();
                registers[192] = readShort() << 8;
                registers[193] = readShort() << 8;
                registers[196] = readShort();

                j = 24 + 23 * registers[191];
                arg0 = registers[j + 13] << 8;
                arg1 = registers[j + 14] << 8;
                registers[194] = (registers[192] - arg0) / registers[196];
                registers[195] = (registers[193] - arg1) / registers[196];
                break;

            // TEXT
            case 20:
                // TEXT: registers 197 (reveal mode), 198 (0 draws the box image), 205/206
                // (position), 199 (byte length) and 200 (byte offset). 201-204 restart the reveal:
                // shown count, message length (0 until drawText measures it), delay counter and
                // end state.
                registers[197] = readShort();
                registers[198] = readShort();
                registers[205] = readShort();
                registers[206] = readShort();
                registers[199] = readShort();
                registers[200] = scriptPos;
                scriptPos += registers[199];
                registers[201] = 0;
                registers[202] = 0;
                registers[203] = 0;
                registers[204] = 0;
                // Mode 0 hides the box and returns before queuing and before any chained command.
                if (0 == registers[197]) {
                    return;
                }
                break;

            // LABEL PLATE
            case 21:
                // LABEL PLATE: plate 0, 1 or 2 selects register block 207, 211 or 215, each
                // holding text index, palette, x and y.
                temp3[0] = readShort();
                if (0 == temp3[0]) {
                    temp3[1] = 207;
                }
                if (1 == temp3[0]) {
                    temp3[1] = 211;
                }
                if (2 == temp3[0]) {
                    temp3[1] = 215;
                }
                registers[temp3[1] + 0] = readShort();
                registers[temp3[1] + 1] = readShort();
                registers[temp3[1] + 2] = readShort();
                registers[temp3[1] + 3] = readShort();
                next = false;
                break;

            // FADE
            case 30:
                // FADE: type (1-4, see drawTransition), colour index, wipe direction, drawing
                // layer and direction (1 covers the screen as progress rises, 2 uncovers it), with
                // registers[224] the 0-255 progress. Direction 0 ends any fade at once and is not
                // queued.
                registers[219] = readShort();
                registers[220] = readShort();
                registers[221] = readShort();
                registers[222] = readShort();
                registers[223] = readShort();
                registers[224] = 0;
                if (0 == registers[223]) {
                    registers[219] = 0;
                    next = false;
                }
                break;

            // QUAKE
            case 31:
                // QUAKE: axis (1 x, 2 y, 3 both, 0 stop), a further operand, duration in passes,
                // strength 0-255, on/off and layer group. Registers 231/232 hold the current
                // offsets and 233 the mask of shaking layers.
                registers[225] = readShort();
                registers[226] = readShort();
                registers[227] = readShort();
                registers[228] = readShort();
                registers[229] = readShort();
                registers[230] = readShort();
                registers[231] = 0;
                registers[232] = 0;
                registers[233] = 0;
                if (0 == registers[225]) {
                    registers[230] = 0;
                    registers[231] = 0;
                    registers[232] = 0;
                    next = false;
                    break;
                }
                // mask of the layers that shake
                switch (registers[230]) {
                    // Bits 0-6 are sprite slots 0-6, 0x80 the background, 0x100 the text and
                    // 0x200, 0x400 and 0x800 the plates. So group 1 shakes everything, 2 the
                    // sprites and background, 5 the sprites only, 7 the text and plates; 11-15,
                    // 17-23 and 30-36 pick single layers. Unknown groups give mask 0.
                    case 1:
                        arg0 = 0x1FFF;
                        break;
                    case 2:
                        arg0 = 0xFF;
                        break;
                    case 3:
                        arg0 = 0xF80;
                        break;
                    case 4:
                        arg0 = 0xF7F;
                        break;
                    case 5:
                        arg0 = 0x7F;
                        break;
                    case 6:
                        arg0 = 0x80;
                        break;
                    case 7:
                        arg0 = 0xF00;
                        break;
                    case 11:
                        arg0 = 0x1;
                        break;
                    case 12:
                        arg0 = 0x2;
                        break;
                    case 13:
                        arg0 = 0x4;
                        break;
                    case 14:
                        arg0 = 0x8;
                        break;
                    case 15:
                        arg0 = 0x10;
                        break;
                    case 17:
                        arg0 = 0x100;
                        break;
                    case 18:
                        arg0 = 0x200;
                        break;
                    case 19:
                        arg0 = 0x400;
                        break;
                    case 20:
                        arg0 = 0x800;
                        break;
                    case 21:
                        arg0 = 0x20;
                        break;
                    case 22:
                        arg0 = 0x40;
                        break;
                    case 23:
                        arg0 = 0x1000;
                        break;
                    case 30:
                        arg0 = 0x1;
                        break;
                    case 31:
                        arg0 = 0x2;
                        break;
                    case 32:
                        arg0 = 0x4;
                        break;
                    case 33:
                        arg0 = 0x8;
                        break;
                    case 34:
                        arg0 = 0x10;
                        break;
                    case 35:
                        arg0 = 0x20;
                        break;
                    case 36:
                        arg0 = 0x40;
                        break;
                    default:
                        break;
                }
                // Off clears the group's bits and on adds them, so groups combine across QUAKE
                // commands; the op still counts down and clears the whole mask when done.
                if (0 == registers[229]) {
                    registers[233] &= ~arg0;
                    registers[234] = 0;
                } else {
                    registers[233] |= arg0;
                    registers[234] = 0;
                }
                break;

            // FLASH
            case 32:
                // FLASH: colour preset (see drawFlash) and drawing layer; a preset of 0 or less
                // sets the layer to -1, which matches no layer in drawScene, so nothing is drawn.
                registers[235] = readShort();
                registers[236] = readShort();
                if (0 >= registers[235]) {
                    registers[236] = -1;
                }
                next = false;
                break;

            // music, channel 0
            case 40:
                // Music on channel 0: index and mode. A negative index queues a stop. Mode 1 loops
                // and keeps the index for replay after a load; mode 2 stays queued until playback
                // ends; other modes are neither queued nor remembered.
                registers[237] = readShort();
                registers[238] = readShort();
                if (0 > registers[237]) {
                    registers[238] = 0;
                    requestStop(0);
                } else {
                    startSound(0, registers[237], 1 == registers[238]);
                }
                if (2 != registers[238]) {
                    next = false;
                }
                if (1 != registers[238]) {
                    registers[237] = -1;
                }
                break;

            // sound effect, channel 1
            case 41:
                // Sound on channel 1 follows the same rules, with its sound index offset by 8.
                registers[239] = readShort();
                registers[240] = readShort();
                if (0 > registers[239]) {
                    registers[240] = 0;
                    requestStop(1);
                } else {
                    startSound(1, 8 + registers[239], 1 == registers[240]);
                }
                if (2 != registers[240]) {
                    next = false;
                }
                if (1 != registers[240]) {
                    registers[239] = -1;
                }
                break;

            default:
                break;
        }

        // commands that take several frames are queued
        if (next) {
            // Queued into the first free of the four slots with slot as parameter (the sprite slot
            // for sprite commands, else 0); if all four are busy the command is not tracked.
            for (int i = 0; i < 4; i++) {
                if (-1 == activeOps[i]) {
                    activeOps[i] = command;
                    activeOpParams[i] = slot;
                    break;
                }
            }
        }

        if (runNext) {
            // Chains recursively, one stack frame per chained command.
            runScript();
        }
    }

    /**
     * Advances one queued op by a pass. Each op type is tested by its own if, and an op freed here
     * sets its slot to -1 so the later tests skip it.
     */
    void updateOp(int idx) {
        int i = 0;
        if (0 == activeOps[idx]) {
            // WAIT 3 keeps the slot for four updates and frees it on the fifth, when the counter 4
            // exceeds the target.
            if (registers[0] < registers[1]) {
                activeOps[idx] = -1;
            }
            registers[1]++;
        }

        if (2 == activeOps[idx]) {
            // The soft key jump pulse ends the choice without choosing; registers[6] = 0 removes
            // the choices from drawScene.
            if (actionSignal) {
                activeOps[idx] = -1;
                registers[6] = 0;
                clearLog();
                actionReady = true;
            } else if (choiceSelecting) {
                // While choiceSelecting is set, the first fire or arrow tap only clears it,
                // showing the highlight without moving or choosing.
                if (isKeyTapped(65536) || isKeyTapped(8192) || isKeyTapped(32768) || isKeyTapped(4096)
                        || isKeyTapped(16384)) {
                    choiceSelecting = false;
                }
            } else if (isOkTapped(true)) {
                // Fire jumps to the highlighted choice's label, register 7 + 3 * cursor; if text
                // was hidden it only shows it again.
                if (textVisible) {
                    i = 7 + registers[2] * 3;
                    scriptPos = scriptOffsets[registers[i]];
                    activeOps[idx] = -1;
                    registers[6] = 0;
                } else {
                    textVisible = true;
                }
            } else {
                // Arrows move the cursor within the choice count, wrapping: with 3 choices, down
                // from 2 gives 0.
                if (!actionReady) {
                    actionReady = true;
                }
                if (isKeyTappedBit(8192, false)) {
                    registers[2]--;
                }
                if (isKeyTappedBit(32768, false)) {
                    registers[2]++;
                }
                registers[2] = clampWrap(registers[2], 0, registers[6] - 1, true);
            }
        }

        if (10 == activeOps[idx]) {
            // Moves each non-zero offset by its step: -32 with step 4 reaches 0 after 8 passes.
            // The op ends only when both slide offsets and the wipe width are 0, then clears the
            // effect; a removed sprite is hidden by setting its image indices to -1.
            i = 24 + 23 * activeOpParams[idx];
            if (0 != registers[i + 15]) {
                registers[i + 15] += registers[i + 17];
            }
            if (0 != registers[i + 16]) {
                registers[i + 16] += registers[i + 18];
            }
            if (0 != registers[i + 21]) {
                registers[i + 21] += registers[i + 22];
            }
            if (0 == registers[i + 15] && 0 == registers[i + 16] && 0 == registers[i + 21]) {
                activeOps[idx] = -1;
                registers[i + 11] = 0;
                if (0 > registers[i + 0]) {
                    registers[i + 19] = -1;
                    registers[i + 20] = -1;
                }
            }
        }

        if (14 == activeOps[idx]) {
            // Writes the position for the remaining step count and counts down; the post-decrement
            // means the last pass uses count 0 and lands exactly on the target. With the runScript
            // example, counts 4, 3, 2, 1, 0 give x 10, 20, 30, 40, 50.
            i = 24 + 23 * registers[191];
            registers[i + 13] = registers[192] - registers[194] * registers[196] >> 8;
            registers[i + 14] = registers[193] - registers[195] * registers[196] >> 8;
            if (registers[196]-- == 0) {
                activeOps[idx] = -1;
            }
        }

        if (11 == activeOps[idx]) {
            activeOps[idx] = -1;
        }

        if (20 == activeOps[idx]) {
            // The jump pulse ends the message at once and restores actions.
            if (actionSignal) {
                activeOps[idx] = -1;
                registers[200] = 0;
                clearLog();
                actionReady = true;
            } else {
                // Down (bit 0x8000, with 0x100) acts as fire while a message shows, by adding the
                // fire bit to keyState.
                if (0 != (keyState & 0x8100)) {
                    keyState |= 0x10000;
                }
                // skip to the end of the message
                if (registers[204] <= 0 && (isOkTapped(false) && registers[197] == 1
                        || 3 - textSpeed == 0 && registers[197] == 1 && registers[201] < registers[202] - 1)) {
                    // Skipping applies before the end state: fire in reveal mode 1, or text speed
                    // 3 in mode 1 while characters remain, jumps the shown count to the last
                    // character.
                    registers[201] = registers[202] - 1;
                }
                // Reveal pacing: registers[203] delays the next character. Modes 0 and 1 wait 3 -
                // textSpeed passes, floored at 0; higher modes add the mode, at least 1, so speed
                // 2 in mode 4 waits 3 - 2 + 4 = 5 passes per character. Once the shown count
                // passes the length, the end state starts at 1.
                if (0 < registers[203]) {
                    registers[203]--;
                } else if (0 == registers[204]) {
                    if (registers[201] > registers[202]) {
                        registers[204] = 1;
                    }
                    registers[201]++;
                    if (registers[197] <= 1) {
                        registers[203] = 3 - textSpeed;
                        if (registers[203] < 0) {
                            registers[203] = 0;
                        }
                    } else {
                        registers[203] = 3 - textSpeed + registers[197];
                        if (registers[203] <= 0) {
                            registers[203] = 1;
                        }
                    }
                } else {
                    // In the end state registers[204] counts up for the cursor blink in drawText.
                    registers[204]++;
                    // A replayed message in the log ends without waiting.
                    if (sceneState == 9) {
                        activeOps[idx] = -1;
                        registers[200] = 0;
                        if (sceneState != 9) {
                            actionReady = true;
                        }
                    } else {
                        if (0 != (keyState & 0x8100)) {
                            keyState |= 0x10000;
                        }
                        // Fire with everything shown frees the op and pushes savePos onto the log,
                        // shifting older entries back and dropping the oldest of five. Fire before
                        // that, as after a pause at a period, resumes the reveal.
                        if (isOkTapped(true)) {
                            if (textVisible) {
                                if (registers[201] >= registers[202]) {
                                    activeOps[idx] = -1;
                                    registers[200] = 0;
                                    // remember the message for the log
                                    for (i = 4; i >= 1; i--) {
                                        logPositions[i] = logPositions[i - 1];
                                    }
                                    logPositions[0] = savePos;
                                } else {
                                    registers[204] = 0;
                                    registers[201]++;
                                    actionReady = false;
                                }
                            } else {
                                textVisible = true;
                            }
                        } else if (!actionReady) {
                            actionReady = true;
                        }
                    }
                }
            }
        }

        if (30 == activeOps[idx]) {
            // Progress per pass: types 1 and 3 add 32 (8 passes to 255), 2 adds 64 (4 passes), 4
            // adds 16 (16 passes); others jump to 255. Type 1 runs 32, 64 ... 256, capped to 255.
            if (1 == registers[219]) {
                registers[224] += 32;
            } else if (2 == registers[219]) {
                registers[224] += 64;
            } else if (3 == registers[219]) {
                registers[224] += 32;
            } else if (4 == registers[219]) {
                registers[224] += 16;
            } else {
                registers[224] = 255;
            }

            // At full progress the op ends; direction 2 also clears the type so nothing stays
            // drawn, while direction 1 keeps its type and the effect stays drawn.
            if (255 <= registers[224]) {
                registers[224] = 255;
                if (2 == registers[223]) {
                    registers[219] = 0;
                }
                activeOps[idx] = -1;
            }
        }

        if (31 == activeOps[idx]) {
            // Counts the duration down and picks fresh random offsets each pass within ±32 *
            // strength / 255: strength 128 gives ±16. When the count runs out the whole shake mask
            // is cleared.
            registers[227]--;
            if (0 <= registers[227]) {
                if (1 == registers[225]) {
                    int amp = 32 * registers[228] / 255;
                    registers[231] = randomRange(-amp, amp);
                    registers[232] = 0;
                }
                if (2 == registers[225]) {
                    int amp = 32 * registers[228] / 255;
                    registers[231] = 0;
                    registers[232] = randomRange(-amp, amp);
                }
                if (3 == registers[225]) {
                    int amp = 32 * registers[228] / 255;
                    registers[231] = randomRange(-amp, amp);
                    registers[232] = randomRange(-amp, amp);
                }
            } else {
                registers[233] = 0;
                activeOps[idx] = -1;
            }
        }

        // Mode 2 audio ops wait until their channel stops playing.
        if (40 == activeOps[idx] && 2 == registers[238] && false == isSoundPlaying(0)) {
            activeOps[idx] = -1;
        }

        if (41 == activeOps[idx] && 2 == registers[240] && false == isSoundPlaying(1)) {
            activeOps[idx] = -1;
        }
    }

    /**
     * Paints the scene back to front. registers[222] (fade) and registers[236] (flash) pick a
     * depth: 3 under the background, 2 above it, 1 above plate 0, 4 above the sprites and 0 on top
     * of everything.
     */
    void drawScene() {
        setColorRgb(0, 0, 0);
        fillRect(0, 0, 240, 240);

        if (3 == registers[222]) {
            drawTransition();
        }
        if (3 == registers[236]) {
            drawFlash();
        }

        // background
        if (0 < registers[186]) {
            // The background is shifted by the shake offsets when the 0x80 layer bit is set.
            int x = registers[189];
            int y = registers[190];
            if (0 != (0x80 & registers[233])) {
                x += registers[231];
                y += registers[232];
            }
            setTransform(registers[187]);
            drawResourceImage(registers[186], x, y);
            setTransform(0);
            if (0 != registers[188]) {
            }
        }

        if (2 == registers[222]) {
            drawTransition();
        }
        if (2 == registers[236]) {
            drawFlash();
        }

        // Plates with index -1 are absent; every text layer also needs textVisible.
        if (0 <= registers[207] && textVisible) {
            drawLabelPlate(0);
        }

        if (1 == registers[222]) {
            drawTransition();
        }
        if (1 == registers[236]) {
            drawFlash();
        }

        drawSprites();

        if (4 == registers[222]) {
            drawTransition();
        }
        if (4 == registers[236]) {
            drawFlash();
        }

        if (0 != registers[197] && textVisible) {
            drawText();
        }

        if (0 <= registers[211] && textVisible) {
            drawLabelPlate(1);
        }

        if (0 <= registers[215] && textVisible) {
            drawLabelPlate(2);
        }

        if (0 != registers[6] && textVisible) {
            drawChoices();
        }

        if (0 == registers[222]) {
            drawTransition();
        }
        if (0 == registers[236]) {
            drawFlash();
        }
    }

    /**
     * Draws the seven sprite slots from layer 4 down to layer 0, so layer 0 ends on top; within a
     * layer slot 0 is drawn first. A slot is drawn when its image index (+20) is not negative.
     */
    void drawSprites() {
        // shared by all sprites: a sprite without animation reuses the last frame
        int anim = 0;

        for (int j = 4; j >= 0; j--) {
            for (int i = 0; i < 7; i++) {
                int jj = 24 + 23 * i;
                if (0 <= registers[jj + 20] && j == registers[jj + 12]) {
                    int rule = registers[jj + 20];
                    setTransform(registers[jj + 1]);
                    int xx = registers[jj + 13];
                    int yy = registers[jj + 14];
                    int id = registers[jj + 11];
                    // Slide offsets apply only to the sliding effects and to 51-57.
                    if (1 <= id && id <= 4 || 31 <= id && id <= 34 || 41 <= id && id <= 44
                            || 51 <= id && id <= 57) {
                        xx += registers[jj + 15];
                        yy += registers[jj + 16];
                    }
                    // Slot i shakes when bit i of the mask is set.
                    if (0 != (registers[233] & 1 << i)) {
                        xx += registers[231];
                        yy += registers[232];
                    }
                    // In the log the counters are reset every pass, holding the sprite on its base
                    // frame with no pattern overlay.
                    if (sceneState == 9) {
                        registers[jj + 6] = 1;
                        registers[jj + 5] = 0;
                        registers[jj + 10] = 0;
                    }

                    // Base frame animation: +6 counts down a pause; when it expires +5 climbs
                    // every pass and frame = +5 >> 1 gives 0, 1, 1, 2, 2, 3, 3, 4. Frame 3 shows
                    // base+1 again, and 4 restarts at base with a new random pause of 15-30
                    // passes.
                    if (registers[jj + 2] != 0) {
                        if (--registers[jj + 6] <= 0) {
                            int frame = ++registers[jj + 5] >> 1;
                            switch (frame) {
                                case 3:
                                    anim = registers[jj + 2] + 1;
                                    break;
                                case 4:
                                    registers[jj + 6] = randomRange(15, 30);
                                    registers[jj + 5] = 0;
                                    frame = 0;
                                    anim = registers[jj + 2] + frame;
                                    break;
                                default:
                                    anim = registers[jj + 2] + frame;
                                    break;
                            }
                        } else {
                            anim = registers[jj + 2];
                        }
                    }

                    // blink
                    int aCount;
                    // The pattern frame shows only while bit 1 of the per-slot counter is set, two
                    // passes out of every four.
                    if ((++registers[jj + 10] & 2) != 0) {
                        aCount = registers[jj + 7];
                    } else {
                        aCount = 0;
                    }

                    // line wipe effects draw the image in 20 pixel strips
                    if (11 <= id && id <= 14 || 31 <= id && id <= 34) {
                        // Strip wipes draw the image as width/20 strips of 20 - |wipe| pixels, at
                        // most 152 high: a 120-pixel image gives 6 strips, and wipe -10 shows 10
                        // pixels of each. Mirrored sprites lay the strips from the right edge. No
                        // frame overlays are drawn.
                        anim = 0;
                        aCount = 0;
                        int stripCount = images[rule].getWidth() / 20;
                        int wipe = registers[jj + 21];
                        int stripHeight = 152 < images[rule].getHeight() ? 152 : images[rule].getHeight();
                        int stripWidth;
                        if (0 <= wipe) {
                            stripWidth = 20 - wipe;
                        } else {
                            stripWidth = 20 + wipe;
                        }
                        for (int k = 0; k < stripCount; k++) {
                            if (0 != registers[jj + 1]) {
                                drawImageRegion(images[rule], xx + images[rule].getWidth() - 20 * k - stripWidth,
                                        yy, 20 * k, 0, stripWidth, stripHeight);
                            } else {
                                drawImageRegion(images[rule], xx + 20 * k, yy, 20 * k, 0, stripWidth, stripHeight);
                            }
                        }
                    } else {
                        drawResourceImage(rule, xx, yy);
                    }

                    // a frame is drawn only where the sprite offset table holds it
                    if (1 <= anim && anim + rule * 21 - 3 < spriteOffsets.length) {
                        // Overlay frames of image rule sit 21 entries apart: frame anim maps to
                        // anim + 21 * rule - 3 and the pattern frame to aCount + 21 * rule + 17.
                        // Rule 2 with frame 1 gives 40.
                        int aIndex = anim + rule * 21 - 3;
                        int orix = xx + spriteX(aIndex, images[rule].getWidth(), registers[jj + 1]);
                        int oriy = yy + spriteY(aIndex);
                        spriteWidth(registers[jj + 19]);
                        spriteHeight(registers[jj + 19]);
                        if (11 != anim) {
                            drawImageTransformed(images[aIndex], orix, oriy);
                        }
                    }
                    // Pattern overlays are drawn only while the message is still revealing (end
                    // state 0).
                    if (registers[204] == 0 && 1 <= aCount && aCount + rule * 21 + 18 - 1 < spriteOffsets.length) {
                        int aIndex = aCount + rule * 21 + 18 - 1;
                        int orix = xx + spriteX(aIndex, images[rule].getWidth(), registers[jj + 1]);
                        int oriy = yy + spriteY(aIndex);
                        spriteWidth(registers[jj + 19]);
                        spriteHeight(registers[jj + 19]);
                        if (11 != aCount) {
                            drawImageTransformed(images[aIndex], orix, oriy);
                        }
                    }

                    setTransform(0);
                }
            }
        }
    }

    void drawPanel(int x, int y, int w, int h) {
    }

    void drawButtons(int x, int y, int w, int h) {
    }

    /**
     * Draws the current message. The first draw decodes it from the script bytes and stores its
     * length in registers[202]; later draws reuse currentMessage. Only the first registers[201]
     * characters are drawn, so the reveal in updateOp controls what appears.
     */
    void drawText() {
        Graphics g = graphics;
        Font font = FontMetrics.font;
        // The box image sits 8 left of and 4 above the text origin; textBottom keeps the text y
        // for drawChoices.
        int x = registers[205] - 8;
        int y = registers[206] - 4;
        int x2 = registers[205];
        int y2 = registers[206];
        textBottom = y2;
        int lineStartX = x2;
        int lim = registers[202];
        int color = 0;
        int width = screenWidth - glyphSize;
        // Text shakes with layer bit 0x100.
        if (0 != (0x100 & registers[233])) {
            x += registers[231];
            y += registers[232];
            x2 += registers[231];
            y2 += registers[232];
            lineStartX = x2;
        }

        if (registers[198] == 0) {
            drawImageTransformed(images[68], x, y);
        }

        if (0 == registers[202]) {
            currentMessage = bytesToString(scriptBytes, registers[200], registers[199]);
            registers[202] = currentMessage.length();
            // Text speed 3 in mode 1 shows the whole message on the first draw.
            if (3 - textSpeed == 0 && registers[197] == 1) {
                registers[201] = registers[202] - 1;
            }
            lim = registers[202];
        }

        if (registers[201] < lim) {
            lim = registers[201];
        }

        if (textMode != 1) {
            // typewriter output, one character at a time
            for (int i = 0; i < lim; i++) {
                g.setFont(FontMetrics.font);
                // Wraps before a character would pass 240 - charWidth - lineStartX and reprocesses
                // it on the new line: with lineStartX 20 and charWidth 12, a character at x 212
                // moves down a line.
                if (x2 > lineStartX && x2 > 240 - FontMetrics.charWidth - lineStartX) {
                    x2 = lineStartX;
                    y2 += lineHeight2;
                    i--;
                } else if ('.' == currentMessage.charAt(i)) {
                    // A period at the end of the shown range pauses: the end state starts and the
                    // count steps past it, so fire in updateOp resumes the reveal. Periods are not
                    // drawn in this mode.
                    if (i + 1 == lim) {
                        if (0 == registers[204]) {
                            registers[204] = 1;
                            registers[201]++;
                        }
                        break;
                    }
                } else {
                    // "%n" selects the colour
                    if ('%' == currentMessage.charAt(i)) {
                        // '%' and a digit choose the palette: %3 selects 3 (red) and both
                        // characters are consumed. The log draws everything in palette 2.
                        i++;
                        color = currentMessage.charAt(i) - 48;
                        i++;
                    }
                    if (sceneState == 9) {
                        color = 2;
                    }
                    drawStyledString(font, currentMessage.substring(i, i + 1), x2, y2, color, 1);
                    x2 += FontMetrics.charWidth;
                }
            }
        } else {
            // Mode 1 draws the whole message wrapped, ignoring the reveal count.
            drawWrapped(g, currentMessage, -1, x + 5, y2, width, 240);
        }

        // waiting cursor
        if (0 != registers[204]) {
            // Cursor blink: end-state passes 1-3 show the first 10x10 cell of image 67 and 4-10
            // the second; past 10 the count restarts at 1.
            if (0 < registers[204] - 3) {
                drawImageRegion(images[67], 224, 228, 10, 0, 10, 10);
                if (10 < registers[204]) {
                    registers[204] = 1;
                }
            } else {
                drawImageRegion(images[67], 224, 228, 0, 0, 10, 10);
            }
        }
    }

    /**
     * Draws one plate. Plate 0 shows labelsA text and shakes with bit 0x400, plate 1 a character
     * name centred on its y with bit 0x200, plate 2 labelsB text with bit 0x800. The text starts
     * 40 pixels right of the plate's x.
     */
    void drawLabelPlate(int idx) {
        int x = 0;
        int y = 0;
        int x2 = 0;
        int y2 = 0;
        String str = "";
        int i = 0;
        int quakeBit = 0;
        if (0 == idx) {
            i = 207;
            str = labelsA[registers[i + 0]];
            quakeBit = 1024;
            x = registers[i + 2];
            y = registers[i + 3];
            x2 = x + 40;
            y2 = y + 20;
        }
        if (1 == idx) {
            i = 211;
            str = characterNames[registers[i + 0]];
            quakeBit = 512;
            x = registers[i + 2];
            y = registers[i + 3] - lineHeight2 / 2;
            x2 = x + 40;
            y2 = y + 2;
        }
        if (2 == idx) {
            i = 215;
            str = labelsB[registers[i + 0]];
            quakeBit = 2048;
            x = registers[i + 2];
            y = registers[i + 3];
            x2 = x + 40;
            y2 = y + 20;
        }

        int color = registers[i + 1];

        if (0 != (quakeBit & registers[233])) {
            x += registers[231];
            y += registers[232];
            x2 += registers[231];
            y2 += registers[232];
        }

        int a = 0;
        // Bitmap mode sizes the box from the glyph widths; platform font mode uses 80 plus one
        // charWidth per character, with lineHeight2 + 4 height.
        if (textMode != 0) {
            for (int t = 0; t < str.length(); t++) {
                int m = charToGlyph(str.charAt(t));
                a += CharWidths.charWidthTable[m];
            }
            GraphicsUtil.fillAndFrameRect(graphics, x, y, a + x + 3, 12, 0, 0xFFFFFF);
            System.out.println("str.substring( lp ).length() =" + str.length());
        } else {
            GraphicsUtil.fillAndFrameRect(graphics, x, y, (x2 - x) * 2 + str.length() * FontMetrics.charWidth,
                    lineHeight2 + 4, 0, 0xFFFFFF);
        }
        // Lines are drawn 4 pixels apart; whatever follows the last break found becomes the final
        // line, so a sixth piece stays joined to it.
        if (2 == idx) {
            // up to five lines separated by '\n'
            int lp = 0;
            int k;
            for (k = 0; k < 5; k++) {
                int lineEnd = str.indexOf("\n", lp);
                if (0 > lineEnd) {
                    break;
                }
                drawLabel(str.substring(lp, lineEnd), x2, y2 + k * 4, color);
                lp = lineEnd + 1;
            }
            drawLabel(str.substring(lp, str.length()), x2, y2 + k * 4, color);
            return;
        }
        drawStyledString(FontMetrics.font, str, x2, y2, color, 1);
    }

    void drawLabel(String string, int x, int y, int color) {
        drawStyledString(FontMetrics.font, string, x, y, color, 1);
    }

    /**
     * Draws the question and choices below the message y. Strings are decoded once and cached
     * until SELLABEL clears them. In platform font mode rows are lineHeight2 apart; in bitmap mode
     * rows advance by the y that drawWrapped returns.
     */
    void drawChoices() {
        Font font = FontMetrics.font;
        Graphics g = graphics;
        int width = screenWidth - glyphSize;
        int[] rowY = new int[5];
        int x;
        if (textMode == 0) {
            x = 120;
        } else {
            x = 120;
        }
        int y2 = textBottom + lineHeight2;

        if (questionText == null) {
            questionText = bytesToString(scriptBytes, registers[4], registers[3]);
        }

        for (int k = 0; k < registers[6]; k++) {
            if (choiceTexts[k] == null) {
                int k2 = 7 + k * 3;
                choiceTexts[k] = bytesToString(scriptBytes, registers[k2 + 2], registers[k2 + 1]);
            }
        }

        // Box image 68 at y 140 behind the choices, then the question centred half a line below
        // the message y.
        drawImageTransformed(images[68], 0, 140);
        drawStyledString(font, questionText, x, textBottom + lineHeight2 / 2, 0, 32 + 4);

        for (int i = 0; i < registers[6]; i++) {
            drawWrapped(g, choiceTexts[i], -1, 10, y2, width, 240);
            if (textMode == 0) {
                y2 += lineHeight2;
            } else {
                y2 = drawWrapped(g, choiceTexts[i], -1, 10, y2, width, 240);
                rowY[i + 1] = y2;
            }
        }

        // highlight the selected choice with fading frames
        if (false == choiceSelecting) {
            // The highlight appears once choiceSelecting is cleared; its row y is textBottom +
            // lineHeight2 * (cursor + 1), matching the platform font row step.
            int red = 255;
            int green = 200;
            int blue = 150;
            if (textMode == 0) {
                rowY[registers[2]] = textBottom + lineHeight2 + registers[2] * lineHeight2;
            } else {
                rowY[registers[2]] = textBottom + lineHeight2 + registers[2] * lineHeight2;
            }
            int highlightY = rowY[registers[2]];

            // Four frames are drawn on the same rectangle, stepping green down 12 and blue down 32
            // each time.
            for (int i = 0; i < 4; i++) {
                setColorRgb(red, green, blue);
                drawRectFrame(4, highlightY, 232, lineHeight2);
                green -= 12;
                blue -= 32;
            }
        }
    }

    /**
     * Picks the effect from the fade type: 1 and 2 fill the whole buffer in colour index
     * registers[220], 3 draws wipe bands and 4 stripes.
     */
    void drawTransition() {
        if (1 == registers[219]) {
            drawFadeIn();
        }
        if (2 == registers[219]) {
            drawFadeOut();
        }
        if (3 == registers[219]) {
            drawWipe();
        }
        if (4 == registers[219]) {
            drawStripes();
        }
    }

    void drawFadeIn() {
        int alpha = registers[224];
        if (2 == registers[223]) {
        }
        if (1 == registers[223]) {
        }
        setColorIndex(registers[220]);
        fillRect(0, 0, 240, 240);
    }

    void drawFadeOut() {
        int alpha = registers[224];
        if (2 == registers[223]) {
        }
        if (1 == registers[223]) {
        }
        setColorIndex(registers[220]);
        fillRect(0, 0, 240, 240);
    }

    /**
     * Computes up to two bands from direction registers[221] and progress p = registers[224]. 11
     * splits vertically: covering gives bands of p/2 at top and bottom (127 each at 255),
     * uncovering bands of 120 - p/2 (56 at p 128). 12 does the same left and right. 13-16 use one
     * band from the top, bottom, left or right edge. x2 -1 means no second band, and negative
     * sizes become 0.
     */
    void drawWipe() {
        int x = 0;
        int y = 0;
        int w = 240;
        int h = 240;
        int x2 = -1;
        int y2 = 0;
        int w2 = 240;
        int h2 = 240;

        if (11 == registers[221]) {
            x = 0;
            x2 = 0;
            w = 240;
            w2 = 240;
            if (1 == registers[223]) {
                y = 0;
                h = registers[224] / 2;
                y2 = 240 - registers[224] / 2;
                h2 = registers[224] / 2;
            }
            if (2 == registers[223]) {
                y = 0;
                h = 120 - registers[224] / 2;
                y2 = 120 + registers[224] / 2;
                h2 = 120 - registers[224] / 2;
            }
        }
        if (12 == registers[221]) {
            y = 0;
            y2 = 0;
            h = 240;
            h2 = 240;
            if (1 == registers[223]) {
                x = 0;
                w = registers[224] / 2;
                x2 = 240 - registers[224] / 2;
                w2 = registers[224] / 2;
            }
            if (2 == registers[223]) {
                x = 0;
                w = 120 - registers[224] / 2;
                x2 = 120 + registers[224] / 2;
                w2 = 120 - registers[224] / 2;
            }
        }
        if (13 == registers[221]) {
            x = 0;
            w = 240;
            if (1 == registers[223]) {
                y = 0;
                h = registers[224];
            }
            if (2 == registers[223]) {
                y = registers[224];
                h = 240 - registers[224];
            }
        }
        if (14 == registers[221]) {
            x = 0;
            w = 240;
            if (1 == registers[223]) {
                y = 240 - registers[224];
                h = registers[224];
            }
            if (2 == registers[223]) {
                y = 0;
                h = 240 - registers[224];
            }
        }
        if (15 == registers[221]) {
            y = 0;
            h = 240;
            if (1 == registers[223]) {
                x = 0;
                w = registers[224];
            }
            if (2 == registers[223]) {
                x = registers[224];
                w = 240 - registers[224];
            }
        }
        if (16 == registers[221]) {
            y = 0;
            h = 240;
            if (1 == registers[223]) {
                x = 240 - registers[224];
                w = registers[224];
            }
            if (2 == registers[223]) {
                x = 0;
                w = 240 - registers[224];
            }
        }
        if (0 > w) {
            w = 0;
        }
        if (0 > h) {
            h = 0;
        }
        if (0 > w2) {
            w2 = 0;
        }
        if (0 > h2) {
            h2 = 0;
        }

        setColorIndex(registers[220]);
        fillRect(x, y, w, h);
        if (-1 != x2) {
            fillRect(x2, y2, w2, h2);
        }
    }

    /**
     * Draws 12 stripes 20 pixels apart, horizontal for 13/14 and vertical for 15/16. Each stripe
     * is p/12 thick when covering (21 at 255, overlapping the next by one) or 20 - p/12 when
     * uncovering.
     */
    void drawStripes() {
        int vertical = 0;
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;

        if (13 == registers[221]) {
            vertical = 0;
            x = 0;
            w = 240;
            if (1 == registers[223]) {
                y = 0;
                h = registers[224] / 12;
            }
            if (2 == registers[223]) {
                y = registers[224] / 12;
                h = 20 - y;
            }
        }
        if (14 == registers[221]) {
            vertical = 0;
            x = 0;
            w = 240;
            if (1 == registers[223]) {
                h = registers[224] / 12;
                y = 20 - h;
            }
            if (2 == registers[223]) {
                y = 0;
                h = 20 - registers[224] / 12;
            }
        }
        if (15 == registers[221]) {
            vertical = 1;
            y = 0;
            h = 240;
            if (1 == registers[223]) {
                x = 0;
                w = registers[224] / 12;
            }
            if (2 == registers[223]) {
                x = registers[224] / 12;
                w = 20 - x;
            }
        }
        if (16 == registers[221]) {
            vertical = 1;
            y = 0;
            h = 240;
            if (1 == registers[223]) {
                w = registers[224] / 12;
                x = 20 - w;
            }
            if (2 == registers[223]) {
                x = 0;
                w = 20 - registers[224] / 12;
            }
        }
        if (0 > w) {
            w = 0;
        }
        if (0 > h) {
            h = 0;
        }

        setColorIndex(registers[220]);
        for (int k = 0; k < 12; k++) {
            fillRect(x, y, w, h);
            if (0 == vertical) {
                y += 20;
            } else {
                x += 20;
            }
        }
    }

    /**
     * Preset 0 is grey, 1 black, 2 white and 3-6 other tints; any other preset tints black. The
     * tint covers the whole buffer at alpha 160.
     */
    void drawFlash() {
        int r = 0;
        int gg = 0;
        int b = 0;

        if (0 == registers[235]) {
            r = 160;
            gg = 160;
            b = 160;
        }
        if (1 == registers[235]) {
            r = 0;
            gg = 0;
            b = 0;
        }
        if (2 == registers[235]) {
            r = 255;
            gg = 255;
            b = 255;
        }
        if (3 == registers[235]) {
            r = 152;
            gg = 108;
            b = 32;
        }
        if (4 == registers[235]) {
            r = 255;
            gg = 100;
            b = 40;
        }
        if (5 == registers[235]) {
            r = 40;
            gg = 255;
            b = 100;
        }
        if (6 == registers[235]) {
            r = 40;
            gg = 100;
            b = 255;
        }
        drawTint(0, 160, 96, r, gg, b, 0, 0, 240, 240);
    }

    /**
     * Returns the interpreter to a fresh start: position 0, no active ops, every register 0 except
     * the markers for plates, the flash layer, the audio indices and the sprite image indices,
     * which become -1. Local variables 43-128 and the log are cleared; flags and globals survive.
     */
    void resetState() {
        scriptPos = 0;
        scriptMode = -1;

        for (int i = 0; i < 4; i++) {
            activeOps[i] = -1;
            activeOpParams[i] = -1;
        }

        for (int i = 0; i < 241; i++) {
            registers[i] = 0;
        }

        registers[207] = -1;
        registers[211] = -1;
        registers[215] = -1;
        registers[236] = -1;
        registers[237] = -1;
        registers[239] = -1;

        for (int i = 0; i < 7; i++) {
            int base = 24 + 23 * i;
            registers[base + 19] = -1;
            registers[base + 20] = -1;
        }

        currentMessage = null;
        questionText = null;
        choiceSelecting = true;

        clearTempVars();
        clearLog();
    }

    void clearTempVars() {
        // Clears exactly the 86 values saveGame stores per slot.
        for (int x = 0; x < 200; x++) {
            if (43 <= x && x < 129) {
                variables[x] = 0;
            }
        }
    }

    /**
     * Log viewer for state 9. Up steps to older messages and down to newer; stepping below index 0
     * returns to the current message and the previous state. Each step re-runs the TEXT command
     * stored at the logged position, which runScript decodes alone because chaining is off in
     * state 9.
     */
    void updateLog() {
        if (isKeyTapped(33024)) {
            if (--logIndex < 0) {
                // leave the log and return to the current message
                scriptPos = savePos;
                scriptMode = 1;
                // Drops queued text ops so the replayed message is the only one.
                for (int i = 0; i < 4; i++) {
                    if (20 == activeOps[i]) {
                        activeOps[i] = -1;
                    }
                }
                runScript();
                registers[201] = registers[202] - 1;
                updateScript();
                actionReady = false;
                softLabelsShown = false;
                changeState(prevSceneState);
                return;
            }
            scriptPos = logPositions[logIndex];
            scriptMode = 1;
            runScript();
        } else if (isKeyTapped(8196)) {
            // Stops at index 4 or at the first empty entry.
            if (logIndex < 4 && logPositions[logIndex + 1] != -1) {
                logIndex++;
            }
            if (logPositions[logIndex] != -1) {
                scriptPos = logPositions[logIndex];
                scriptMode = 1;
                runScript();
            }
        } else if (scriptMode != -1) {
            // Otherwise shows the replayed message complete and keeps it updating.
            registers[201] = registers[202] - 1;
            updateScript();
        }
    }

    void drawPage() {
        drawScene();
    }

    void clearLog() {
        for (int slot = 0; slot < 5; slot++) {
            logPositions[slot] = -1;
        }
    }

    /**
     * System menu input. menuIds maps rows to entries: 0 save, 1 volume, 2 text speed, 3 return to
     * title. From the title screen the save id is 3, beyond its three rows, so saving is
     * unreachable there. menuValues[5] set means a result message is showing and only dismissal is
     * handled.
     */
    void updateSystemMenu() {
        if (0 == menuValues[5]) {
            if (isOkTapped(true)) {
                // Fire acts only when the yes/no column is on its first entry (0).
                if (0 == menuValues[3]) {
                    if (menuIds[0] == menuValues[0]) {
                        // The first confirm opens the slot list; the second saves to the
                        // highlighted slot and shows the message.
                        if (!inSubMenu) {
                            inSubMenu = true;
                            subCursor = 0;
                        } else {
                            saveGame(3, subCursor);
                            menuValues[5] = 1;
                        }
                    }
                    if (menuIds[3] == menuValues[0]) {
                        // Saves only the settings record, then returns to the title;
                        // changeState(1) from the menu stops both channels.
                        saveGame(0, 0);
                        changeState(1);
                        actionReady = false;
                    }
                }
            } else if (!isKeyTappedBit(8192, false) && !isKeyTappedBit(32768, false)) {
                // When no vertical tap came this pass, left and right change the value column,
                // wrapping within menuMax[3]; volume applies immediately, text speed is stored for
                // updateOp.
                if (isKeyTappedBit(4096, false)) {
                    menuValues[3]--;
                }
                if (isKeyTappedBit(16384, false)) {
                    menuValues[3]++;
                }
                menuValues[3] = clampWrap(menuValues[3], 0, menuMax[3] - 1, true);
                if (menuIds[1] == menuValues[0] && volumeLevel != menuValues[3]) {
                    volumeLevel = menuValues[3];
                    applyVolume(0, volumeLevel);
                    applyVolume(1, volumeLevel);
                }
                if (menuIds[2] == menuValues[0]) {
                    textSpeed = menuValues[3];
                }
            } else if (!inSubMenu) {
                // Up and down move rows, wrapping, and reset the value column: yes/no rows start
                // at 1 of 2, volume and speed show their current value of 4.
                if (isKeyTappedBit(8192, false)) {
                    menuValues[0]--;
                }
                if (isKeyTappedBit(32768, false)) {
                    menuValues[0]++;
                }
                menuValues[0] = clampWrap(menuValues[0], 0, menuMax[0] - 1, true);
                if (menuIds[0] == menuValues[0] || menuIds[3] == menuValues[0]) {
                    menuValues[3] = 1;
                    menuMax[3] = 2;
                }
                if (menuIds[1] == menuValues[0]) {
                    menuValues[3] = volumeLevel;
                    menuMax[3] = 4;
                }
                if (menuIds[2] == menuValues[0]) {
                    menuValues[3] = textSpeed;
                    menuMax[3] = 4;
                }
            } else {
                // In the slot list up and down move among the three slots.
                if (isKeyTappedBit(8192, false)) {
                    subCursor--;
                }
                if (isKeyTappedBit(32768, false)) {
                    subCursor++;
                }
                subCursor = clampWrap(subCursor, 0, 2, true);
            }
            // Left soft leaves the menu, saving settings, or closes the slot list.
            if (isKeyTapped(131072)) {
                if (!inSubMenu) {
                    saveGame(0, 0);
                    changeState(prevSceneState);
                } else {
                    inSubMenu = false;
                }
            }
        } else if (isKeyTapped(131072) || isOkTapped(false)) {
            // Dismissing the message also closes the slot list and puts the column back on the
            // second entry.
            menuValues[5] = 0;
            if (inSubMenu) {
                inSubMenu = false;
                menuValues[3] = 1;
                menuMax[3] = 2;
            }
        }
    }

    /**
     * Draws the menu: rows 32 pixels apart from y 88 with the selected row in style 7, then a
     * panel at x 96 with the selected entry's description and value.
     */
    void drawSystemMenu() {
        Font tinyF = FontMetrics.font;
        Font smallF = FontMetrics.font;

        int fontStyle;
        int labelX = 0;
        int labelY = 88;
        int x;
        if (textMode == 0) {
            x = 120;
        } else {
            x = 120;
        }

        setColorRgb(0, 0, 0);
        fillRect(0, 0, 240, 240);
        drawStyledString(smallF, messageTexts[0], x, 40, 0, 32 + 4);

        for (int row = 0; row < menuMax[0]; row++) {
            if (row == menuValues[0]) {
                labelX = 10;
                fontStyle = 7;
            } else {
                labelX = 10;
                fontStyle = 0;
            }
            // the title screen menu has no save entry
            if (1 == prevSceneState) {
                drawStyledString(smallF, optionLabels[row + 1], labelX, labelY, fontStyle, 32 + 1);
            } else {
                drawStyledString(smallF, optionLabels[row], labelX, labelY, fontStyle, 32 + 1);
            }
            labelY += 32;
        }

        int musw;
        if (textMode == 0) {
            menuX = 96;
            menuWidth = 136;
            musw = FontMetrics.charWidth;
            // shift the panel right when the option labels overlap it
            if (labelX + smallF.stringWidth(optionLabels[0]) > menuX) {
                // A 100-pixel label at x 10 overlaps by 14, so the panel starts at 110 and is 122
                // wide. wideText then stays set and the description lines are no longer drawn.
                int shift = labelX + FontMetrics.font.stringWidth(optionLabels[0]) - menuX;
                GraphicsUtil.fillAndFrameRect(graphics, 96 + shift, 68, 136 - shift, 144, 0xFFFFFF, 0xFF0000);
                menuX = 96 + shift;
                menuWidth = 136 - shift;
                musw = FontMetrics.charWidth;
                wideText = true;
            } else {
                GraphicsUtil.fillAndFrameRect(graphics, 96, 68, 136, 144, 0xFFFFFF, 0xFF0000);
            }
        } else {
            if (stringWidth(optionLabels[0]) > menuWidth) {
                wideText = true;
            }
            menuX = 96;
            menuWidth = 136;
            musw = 24;
            GraphicsUtil.fillAndFrameRect(graphics, 96, 68, 136, 144, 0xFFFFFF, 0xFF0000);
        }

        // Each entry draws a title at y 80 centred in the panel, two description lines unless
        // wideText, and its value at y 184: yes/no for save and title, a pair of labels either
        // side of centre for volume and speed.
        if (menuIds[0] == menuValues[0]) {
            drawStyledString(smallF, messageTexts[1], menuX + menuWidth / 2, 80, 4, 4);
            if (!wideText) {
                drawStyledString(smallF, messageTexts[2], menuX + menuWidth / 2, 122, 5, 4);
                drawStyledString(smallF, messageTexts[3], menuX + menuWidth / 2, 122 + lineHeight2, 5, 4);
            }
            drawYesNo(menuX + menuWidth / 2, 184 + lineHeight2 / 2);
            if (inSubMenu) {
                drawRecords();
            }
        }
        if (menuIds[1] == menuValues[0]) {
            drawStyledString(smallF, messageTexts[5], menuX + menuWidth / 2, 80, 4, 4);
            if (!wideText) {
                drawStyledString(smallF, messageTexts[6], menuX + menuWidth / 2, 122, 5, 4);
                drawStyledString(smallF, messageTexts[7], menuX + menuWidth / 2, 122 + lineHeight2, 5, 4);
            }
            if (0 == menuValues[3]) {
                drawStyledString(tinyF, messageTexts[8], menuX + menuWidth / 2 + musw, 184, 1, 4);
                drawStyledString(tinyF, messageTexts[9], menuX + menuWidth / 2 - musw, 184, 3, 4);
            }
            if (1 == menuValues[3]) {
                drawStyledString(tinyF, messageTexts[10], menuX + menuWidth / 2 + musw, 184, 1, 4);
                drawStyledString(tinyF, messageTexts[11], menuX + menuWidth / 2 - musw, 184, 3, 4);
            }
            if (2 == menuValues[3]) {
                drawStyledString(tinyF, messageTexts[12], menuX + menuWidth / 2 + musw, 184, 1, 4);
                drawStyledString(tinyF, messageTexts[13], menuX + menuWidth / 2 - musw, 184, 3, 4);
            }
            if (3 == menuValues[3]) {
                drawStyledString(tinyF, messageTexts[14], menuX + menuWidth / 2 + musw, 184, 1, 4);
                drawStyledString(tinyF, messageTexts[15], menuX + menuWidth / 2 - musw, 184, 3, 4);
            }
        }
        if (menuIds[2] == menuValues[0]) {
            drawStyledString(smallF, messageTexts[16], menuX + menuWidth / 2, 80, 4, 4);
            if (!wideText) {
                drawStyledString(smallF, messageTexts[17], menuX + menuWidth / 2, 122, 5, 4);
                drawStyledString(smallF, messageTexts[18], menuX + menuWidth / 2, 122 + lineHeight2, 5, 4);
            }
            if (0 == menuValues[3]) {
                drawStyledString(tinyF, messageTexts[19], menuX + menuWidth / 2 + musw, 184, 1, 4);
                drawStyledString(tinyF, messageTexts[20], menuX + menuWidth / 2 - musw, 184, 3, 4);
            }
            if (1 == menuValues[3]) {
                drawStyledString(tinyF, messageTexts[21], menuX + menuWidth / 2 + musw, 184, 1, 4);
                drawStyledString(tinyF, messageTexts[22], menuX + menuWidth / 2 - musw, 184, 3, 4);
            }
            if (2 == menuValues[3]) {
                drawStyledString(tinyF, messageTexts[23], menuX + menuWidth / 2 + musw, 184, 1, 4);
                drawStyledString(tinyF, messageTexts[24], menuX + menuWidth / 2 - musw, 184, 3, 4);
            }
            if (3 == menuValues[3]) {
                drawStyledString(tinyF, messageTexts[25], menuX + menuWidth / 2 + musw, 184, 1, 4);
                drawStyledString(tinyF, messageTexts[26], menuX + menuWidth / 2 - musw, 184, 3, 4);
            }
        }
        if (menuIds[3] == menuValues[0]) {
            drawStyledString(smallF, messageTexts[27], menuX + menuWidth / 2, 80, 4, 4);
            if (!wideText) {
                drawStyledString(smallF, messageTexts[28], menuX + menuWidth / 2, 122, 5, 4);
                drawStyledString(smallF, messageTexts[29], menuX + menuWidth / 2, 122 + lineHeight2, 5, 4);
            }
            drawYesNo(menuX + menuWidth / 2, 184 + lineHeight2 / 2);
        }
    }

    /**
     * Slot screen input for states 7 (load) and 8 (save). menuValues[5] 1 means the result message
     * is showing; fire then resumes play in state 2.
     */
    void updateRecordMenu() {
        if (isOkTapped(true)) {
            if (menuValues[5] == 1) {
                changeState(2);
                redrawNeeded = false;
            } else if (7 == sceneState) {
                // Loading resets the interpreter first, so an empty slot resumes as a fresh start
                // at position 0.
                resetState();
                if (!slotEmpty[subCursor]) {
                    loadGame(3, subCursor);
                }
                menuValues[5] = 1;
            } else {
                saveGame(3, subCursor);
                menuValues[5] = 1;
            }
        } else if (menuValues[5] == 0 && (isKeyTappedBit(8192, false) || isKeyTappedBit(32768, false))) {
            if (isKeyTappedBit(8192, false)) {
                subCursor--;
            }
            if (isKeyTappedBit(32768, false)) {
                subCursor++;
            }
            subCursor = clampWrap(subCursor, 0, 2, true);
        }
        // Left soft cancels back to the state that opened the list.
        if (isKeyTapped(131072)) {
            menuValues[5] = 0;
            changeState(prevSceneState);
        }
    }

    /**
     * Draws the slot list from record 4. For slot k at 1340 * k, the chapter number is read at
     * +424 (register 19, after 344 variable bytes, 4 position bytes and 76 register bytes), and
     * month, day, hour and minute at +1316, +1320, +1328 and +1332, after the year at +1312.
     */
    void drawRecords() {
        Font smallF = FontMetrics.font;
        String string;
        int x;
        int height;
        if (textMode == 0) {
            x = 120;
            height = lineHeight2;
        } else {
            x = 120;
            height = 15;
        }

        if (1 == prevSceneState) {
            string = messageTexts[33];
        } else {
            string = messageTexts[34];
        }

        GraphicsUtil.fillAndFrameRect(graphics, 4, 72 - height, 232, 6 * height + 12, 0xFFFFFF, 0xFF0000);
        drawStyledString(smallF, messageTexts[32] + string, x, 79 - height, 1, 4);

        byte[] record = loadRecord("RS_NAME", 4);
        if (null != record) {
            for (int k = 0; k < 3; k++) {
                int index = 1340 * k;
                String filename;
                String dateStr = "";
                int nameIndex = record[index + 424 + 0] << 24 & 0xff000000
                        | record[index + 424 + 1] << 16 & 0x00ff0000
                        | record[index + 424 + 2] << 8 & 0x0000ff00
                        | record[index + 424 + 3] << 0 & 0x000000ff;
                int month = record[index + 1316 + 0] << 24 & 0xff000000
                        | record[index + 1316 + 1] << 16 & 0x00ff0000
                        | record[index + 1316 + 2] << 8 & 0x0000ff00
                        | record[index + 1316 + 3] << 0 & 0x000000ff;
                int day = record[index + 1320 + 0] << 24 & 0xff000000
                        | record[index + 1320 + 1] << 16 & 0x00ff0000
                        | record[index + 1320 + 2] << 8 & 0x0000ff00
                        | record[index + 1320 + 3] << 0 & 0x000000ff;
                int hour = record[index + 1328 + 0] << 24 & 0xff000000
                        | record[index + 1328 + 1] << 16 & 0x00ff0000
                        | record[index + 1328 + 2] << 8 & 0x0000ff00
                        | record[index + 1328 + 3] << 0 & 0x000000ff;
                int minute = record[index + 1332 + 0] << 24 & 0xff000000
                        | record[index + 1332 + 1] << 16 & 0x00ff0000
                        | record[index + 1332 + 2] << 8 & 0x0000ff00
                        | record[index + 1332 + 3] << 0 & 0x000000ff;
                // an empty slot has no save month
                if (month == 0) {
                    filename = messageTexts[35];
                    dateStr = "--/-- --:--";
                } else {
                    // Two-digit fields: month 3, day 7, 9:05 gives "03/07 09:05". A filled slot
                    // clears slotEmpty so updateRecordMenu will load it.
                    filename = digitLabels[nameIndex];
                    if (month < 10) {
                        dateStr += "0";
                    }
                    dateStr += month + "/";
                    if (day < 10) {
                        dateStr += "0";
                    }
                    dateStr += day + " ";
                    if (hour < 10) {
                        dateStr += "0";
                    }
                    dateStr += hour + ":";
                    if (minute < 10) {
                        dateStr += "0";
                    }
                    dateStr += minute;
                    slotEmpty[k] = false;
                }

                int fontStyle;
                // The highlighted slot is drawn in palette 3.
                if (subCursor == k) {
                    fontStyle = 3;
                } else {
                    fontStyle = 1;
                }

                drawStyledString(smallF, filename, 16, 79 + k * height, fontStyle, 1);
                drawStyledString(smallF, dateStr, 230, 79 + k * height, fontStyle, 8);
            }
        }
        // The result message sits below the slots once menuValues[5] is set.
        if (0 != menuValues[5]) {
            drawStyledString(smallF, messageTexts[30] + string + messageTexts[31], x, 79 + 5 * height, 1, 20);
        }
    }

    void resetToTitle() {
        changeState(1);
    }

    void drawBlackScreen() {
        setColorRgb(0, 0, 0);
        fillRect(0, 0, 240, 240);
    }

    /**
     * Sets the soft key labels for dialog v and records it as screenId; 3 blanks the screen and
     * removes the labels, 4 uses its own pair, others the default pair.
     */
    void changeScreenLabel(int v) {
        String lCmd = menuCommands[5];
        String rCmd = menuCommands[4];

        switch (v) {
            case 3:
                lCmd = null;
                rCmd = null;
                setColorRgb(0, 0, 0);
                fillRect(0, 0, 240, 240);
                repaint();
                serviceRepaints();
                break;
            case 4:
                lCmd = menuCommands[3];
                rCmd = menuCommands[7];
                break;
            default:
                break;
        }
        setSoftLabels(lCmd, rCmd);
        screenId = v;
    }

    void updateByState() {
        if (1 == sceneState) {
            updateScreen();
        } else if (2 == sceneState) {
            updateScript();
        } else if (4 == sceneState) {
            updateSystemMenu();
        } else if (5 == sceneState) {
            resetToTitle();
        } else if (7 == sceneState || 8 == sceneState) {
            updateRecordMenu();
        }
        // The log test is separate, so when updateScript switches to state 9 the log is updated in
        // the same pass.
        if (9 == sceneState) {
            updateLog();
        }
    }

    /**
     * Paints the buffer for the current state and flushes it; repaint with serviceRepaints makes
     * paint run before this returns.
     */
    void drawFrame() {
        resetClip();

        if (1 == sceneState) {
            drawBackground();
        }
        if (2 == sceneState) {
            drawScene();
        }
        if (3 == sceneState) {
            String title = "  ";
            String[] items = {"   ", "   "};
            drawScene();
            drawDialog(title, 3, items, 5, 2);
        }
        if (3 == sceneState) {
            String title = "    ";
            String[] items = {"   "};
            drawScene();
            drawDialog(title, 3, items, 5, 1);
        }
        if (4 == sceneState) {
            drawSystemMenu();
        }
        if (5 == sceneState) {
            drawScene();
            drawBlackScreen();
        }
        if (7 == sceneState || 8 == sceneState) {
            drawRecords();
        }
        if (9 == sceneState) {
            drawPage();
        }

        repaint();
        serviceRepaints();
    }

    /**
     * Moves to a new scene state and sets its soft key labels. prevSceneState records the state
     * left, which the menus return to. Entering state 1 from a menu, dialog or end state stops
     * both channels and opens the title menu.
     */
    void changeState(int state) {
        redrawNeeded = true;

        if (1 == state) {
            if (4 != sceneState && 3 != sceneState && 5 != sceneState && 7 != sceneState) {
                setSoftLabels(null, null);
            } else {
                requestStop(0);
                requestStop(1);
                switchScreen(3, true);
            }
        }
        if (2 == state && !actionReady) {
            setSoftLabels(null, null);
        }
        if (3 == state) {
            setSoftLabels(menuCommands[4], menuCommands[5]);
        }
        if (3 == state) {
            setSoftLabels(menuCommands[8], null);
        }
        // The menu rows depend on the origin: from the title, three rows with ids mapped so row 0
        // is volume, 1 text speed and 2 return; in play, four rows in id order.
        if (4 == state) {
            setSoftLabels(menuCommands[6], null);
            if (1 == sceneState) {
                // from the title screen
                menuValues[0] = 0;
                menuMax[0] = 3;
                menuValues[3] = volumeLevel;
                menuMax[3] = 4;
                menuIds[0] = 3;
                menuIds[1] = 0;
                menuIds[2] = 1;
                menuIds[3] = 2;
            } else {
                // from the game
                menuValues[0] = 0;
                menuMax[0] = 4;
                menuValues[3] = 1;
                menuMax[3] = 2;
                menuIds[0] = 0;
                menuIds[1] = 1;
                menuIds[2] = 2;
                menuIds[3] = 3;
            }
            inSubMenu = false;
            menuValues[5] = 0;
        }
        if (5 == state) {
            changeScreenLabel(0);
        }
        // The slot screens start with the cursor on slot 0 and every slot marked empty until
        // drawRecords finds its date.
        if (7 == state || 8 == state) {
            setSoftLabels(menuCommands[6], null);
            menuValues[5] = 0;
            subCursor = 0;
            inSubMenu = true;
            for (int x = 0; x < 3; x++) {
                slotEmpty[x] = true;
            }
        }
        prevSceneState = sceneState;
        sceneState = state;
    }

    /**
     * Sets loadRequested and clears loadDone under the lock; loadResources spins on loadRequested.
     */
    synchronized void startLoad(int id) {
        loadProgress = id;
        loadDone = false;
        loadRequested = true;
    }

    /**
     * Only a true argument changes anything; loadDone is cleared only by startLoad.
     */
    static synchronized void setLoadDone(boolean done) {
        if (done) {
            loadDone = true;
        }
    }

    static void drawTitleBox(int x, int y) {
        // Draws a 212x12 bar in colour index 1, black.
        setColorIndex(1);
        fillRect(x, y, 212, 12);
    }

    /**
     * Draws 52 four-pixel blocks across 208 pixels, starting at progress rounded down to a
     * multiple of 4 (10 gives 8) and wrapping to 0 past 204. Green rises 8 per block from 0, turns
     * down on reaching 208 and back up at 0, giving a light-dark sweep.
     */
    static void drawProgressBar(int progress, int x, int y) {
        int width = 208;
        int height = 8;
        int size = 4;
        int green = 0;
        int step = 8;
        int maxGreen = 208;
        int pos = progress / 4 * 4;
        for (int i = 0; i < width; i += size) {
            int j = clampWrap(pos, 0, width - size, true);
            setColorRgb(green, 255, green);
            fillRect(x + j, y, size, height);
            int next = green + step;
            if (0 < step) {
                if (maxGreen <= next) {
                    step = -8;
                }
            } else if (0 > next) {
                step = 8;
            }
            green = clampWrap(next, 0, maxGreen, false);
            pos = j + size;
        }
    }

    /**
     * Draws a message line and labelCount labels centred on x 120; each label beyond two moves the
     * block up 10 pixels. With two labels the line is at y 100 and the labels start at 120, spaced
     * by font height + 4.
     */
    void drawDialog(String line, int lineColor, String[] labels, int labelColor, int labelCount) {
        Font font = FontMetrics.font;

        int x = 120;
        int y = 100 - (labelCount - 2) * 10;
        int x2 = 120;
        int y2 = 120 - (labelCount - 2) * 10;
        int panelX = 0;
        int panelY = 88 - (labelCount - 2) * 10;
        int panelW = 240;
        int panelH = 72 + (labelCount - 2) * 18;

        drawPanel(panelX, panelY, panelW, panelH);
        drawButtons(panelX, panelY, panelW, panelH);

        drawStyledString(font, line, x, y, lineColor, 4 + 32);

        for (int i = 0; i < labelCount; i++) {
            drawStyledString(font, labels[i], x2, y2, labelColor, 4 + 32);
            y2 += font.getHeight() + 4;
        }

        repaint();
        serviceRepaints();
    }

    /**
     * Overwrites record index with rdata starting at offset mode; callers pass 0. Returns false
     * when the store has fewer records than index or on any exception, closing the store on every
     * path.
     */
    boolean saveRecord(String record, int index, int mode, byte[] rdata) {
        RecordStore _r = null;
        try {
            _r = RecordStore.openRecordStore(record, true);
            if (_r.getNumRecords() < index) {
                _r.closeRecordStore();
                return false;
            }
            _r.setRecord(index, rdata, mode, rdata.length);
            _r.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                if (_r != null) {
                    _r.closeRecordStore();
                }
            } catch (Exception e2) {
            }
            return false;
        }
    }

    /**
     * Returns the record's bytes, or null when the store or record is missing; the store is not
     * created here.
     */
    byte[] loadRecord(String record, int index) {
        RecordStore _r = null;
        byte[] rdata;
        try {
            _r = RecordStore.openRecordStore(record, false);
            rdata = _r.getRecord(index);
            _r.closeRecordStore();
        } catch (Exception e) {
            try {
                if (_r != null) {
                    _r.closeRecordStore();
                }
            } catch (Exception e2) {
            }
            rdata = null;
        }
        return rdata;
    }

    /**
     * Writes the groups cumulatively: settings always, group 1 adds flags 0-31 to record 2, group
     * 2 adds globals 33-42 to record 3, group 3 also writes slot idx inside record 4. Integers are
     * big-endian: 300 is stored as 00 00 01 2C.
     */
    boolean saveGame(int group, int idx) {
        boolean flg = true;
        DataOutputStream data = null;
        byte[] _rs;

        try {
            // settings
            _rs = new byte[3];
            _rs[0] = 100;
            _rs[1] = (byte) volumeLevel;
            _rs[2] = (byte) textSpeed;
            saveRecord("RS_NAME", 1, 0, _rs);

            // flags
            if (flg && 1 <= group) {
                _rs = new byte[128];
                for (int j = 0; j < 32; j++) {
                    _rs[j * 4 + 0] = (byte) (variables[0 + j] >> 24 & 0xFF);
                    _rs[j * 4 + 1] = (byte) (variables[0 + j] >> 16 & 0xFF);
                    _rs[j * 4 + 2] = (byte) (variables[0 + j] >> 8 & 0xFF);
                    _rs[j * 4 + 3] = (byte) (variables[0 + j] >> 0 & 0xFF);
                }
                saveRecord("RS_NAME", 2, 0, _rs);
            }
            // global variables
            if (flg && 2 <= group) {
                _rs = new byte[40];
                for (int i = 0; i < 10; i++) {
                    _rs[i * 4 + 0] = (byte) (variables[33 + i] >> 24 & 0xFF);
                    _rs[i * 4 + 1] = (byte) (variables[33 + i] >> 16 & 0xFF);
                    _rs[i * 4 + 2] = (byte) (variables[33 + i] >> 8 & 0xFF);
                    _rs[i * 4 + 3] = (byte) (variables[33 + i] >> 0 & 0xFF);
                }
                saveRecord("RS_NAME", 3, 0, _rs);
            }
            // save slot: local variables, script position, registers and time stamp
            if (flg && 3 <= group) {
                // The slot is written by reading the whole 4020-byte record, replacing the 1340
                // bytes at 1340 * idx and writing it back, leaving the other slots intact. Layout:
                // 86 local variables, savePos (the start of the current command), 241 registers,
                // then seven time fields.
                int offset = 1340 * idx;
                _rs = loadRecord("RS_NAME", 4);

                for (int i = 0; i < 86; i++) {
                    _rs[offset++] = (byte) (variables[43 + i] >> 24 & 0xFF);
                    _rs[offset++] = (byte) (variables[43 + i] >> 16 & 0xFF);
                    _rs[offset++] = (byte) (variables[43 + i] >> 8 & 0xFF);
                    _rs[offset++] = (byte) (variables[43 + i] >> 0 & 0xFF);
                }
                _rs[offset++] = (byte) (savePos >> 24 & 0xFF);
                _rs[offset++] = (byte) (savePos >> 16 & 0xFF);
                _rs[offset++] = (byte) (savePos >> 8 & 0xFF);
                _rs[offset++] = (byte) (savePos >> 0 & 0xFF);
                for (int i = 0; i < 241; i++) {
                    _rs[offset++] = (byte) (registers[i] >> 24 & 0xFF);
                    _rs[offset++] = (byte) (registers[i] >> 16 & 0xFF);
                    _rs[offset++] = (byte) (registers[i] >> 8 & 0xFF);
                    _rs[offset++] = (byte) (registers[i] >> 0 & 0xFF);
                }

                Calendar cal = Calendar.getInstance();
                _rs[offset++] = (byte) (cal.get(Calendar.YEAR) >> 24 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.YEAR) >> 16 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.YEAR) >> 8 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.YEAR) >> 0 & 0xFF);
                // Calendar months count from 0, so 1 is added; a saved month is therefore never 0,
                // which drawRecords uses to spot empty slots.
                _rs[offset++] = (byte) (cal.get(Calendar.MONTH) + 1 >> 24 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.MONTH) + 1 >> 16 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.MONTH) + 1 >> 8 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.MONTH) + 1 >> 0 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.DAY_OF_MONTH) >> 24 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.DAY_OF_MONTH) >> 16 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.DAY_OF_MONTH) >> 8 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.DAY_OF_MONTH) >> 0 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.DAY_OF_WEEK) >> 24 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.DAY_OF_WEEK) >> 16 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.DAY_OF_WEEK) >> 8 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.DAY_OF_WEEK) >> 0 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.HOUR_OF_DAY) >> 24 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.HOUR_OF_DAY) >> 16 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.HOUR_OF_DAY) >> 8 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.HOUR_OF_DAY) >> 0 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.MINUTE) >> 24 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.MINUTE) >> 16 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.MINUTE) >> 8 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.MINUTE) >> 0 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.SECOND) >> 24 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.SECOND) >> 16 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.SECOND) >> 8 & 0xFF);
                _rs[offset++] = (byte) (cal.get(Calendar.SECOND) >> 0 & 0xFF);

                saveRecord("RS_NAME", 4, 0, _rs);
                return flg;
            }
        } catch (Exception ex) {
            flg = false;
            try {
                if (null != data) {
                    data.close();
                    data = null;
                }
            } catch (Exception ex2) {
            }
        }
        return flg;
    }

    /**
     * Reads back what saveGame wrote for the same group, then calls resetTextState to restart the
     * message reveal and replay remembered audio. The slot restore sets scriptPos to the saved
     * command start, so the interrupted command runs again from its beginning.
     */
    boolean loadGame(int group, int idx) {
        boolean flg = true;
        byte[] _rs;

        if (null != new byte[3]) {
            _rs = loadRecord("RS_NAME", 1);
            // Bytes 1 and 2 of the settings record are volume and text speed.
            volumeLevel = _rs[1];
            textSpeed = _rs[2];
        } else {
            flg = false;
        }

        // flags
        if (flg && 1 <= group) {
            if (null != new byte[128]) {
                _rs = loadRecord("RS_NAME", 2);
                for (int j = 0; j < 32; j++) {
                    variables[0 + j] = _rs[j * 4 + 0] << 24 & 0xFF000000;
                    variables[0 + j] |= _rs[j * 4 + 1] << 16 & 0x00FF0000;
                    variables[0 + j] |= _rs[j * 4 + 2] << 8 & 0x0000FF00;
                    variables[0 + j] |= _rs[j * 4 + 3] << 0 & 0x000000FF;
                }
            } else {
                flg = false;
            }
        }
        // global variables
        if (flg && 2 <= group) {
            if (null != new byte[40]) {
                _rs = loadRecord("RS_NAME", 3);
                for (int i = 0; i < 10; i++) {
                    variables[33 + i] = _rs[i * 4 + 0] << 24 & 0xFF000000;
                    variables[33 + i] |= _rs[i * 4 + 1] << 16 & 0x00FF0000;
                    variables[33 + i] |= _rs[i * 4 + 2] << 8 & 0x0000FF00;
                    variables[33 + i] |= _rs[i * 4 + 3] << 0 & 0x000000FF;
                }
            } else {
                flg = false;
            }
        }
        // save slot
        if (flg && 3 <= group) {
            int offset = 1340 * idx;
            _rs = loadRecord("RS_NAME", 4);
            if (null != _rs) {
                for (int i = 0; i < 86; i++) {
                    variables[43 + i] = _rs[offset++] << 24 & 0xFF000000;
                    variables[43 + i] |= _rs[offset++] << 16 & 0x00FF0000;
                    variables[43 + i] |= _rs[offset++] << 8 & 0x0000FF00;
                    variables[43 + i] |= _rs[offset++] << 0 & 0x000000FF;
                }
                scriptPos = _rs[offset++] << 24 & 0xFF000000;
                scriptPos |= _rs[offset++] << 16 & 0x00FF0000;
                scriptPos |= _rs[offset++] << 8 & 0x0000FF00;
                scriptPos |= _rs[offset++] << 0 & 0x000000FF;
                for (int i = 0; i < 241; i++) {
                    registers[i] = _rs[offset++] << 24 & 0xFF000000;
                    registers[i] |= _rs[offset++] << 16 & 0x00FF0000;
                    registers[i] |= _rs[offset++] << 8 & 0x0000FF00;
                    registers[i] |= _rs[offset++] << 0 & 0x000000FF;
                }
                // Seven time fields: year, month, day, weekday, hour, minute, second.
                for (int i = 0; i < 7; i++) {
                    savedTime[i] = _rs[offset++] << 24 & 0xFF000000;
                    savedTime[i] |= _rs[offset++] << 16 & 0x00FF0000;
                    savedTime[i] |= _rs[offset++] << 8 & 0x0000FF00;
                    savedTime[i] |= _rs[offset++] << 0 & 0x000000FF;
                }
            } else {
                flg = false;
            }
        }
        resetTextState();
        return flg;
    }

    // reads a server reply to its end: it may come in parts, or with no length given
    static byte[] readReply(InputStream stream) throws java.io.IOException {
        // Reads in 1 KB chunks until read returns 0 or -1 and returns all bytes in order.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] tempbuffer = new byte[1024];
        int h;
        while ((h = stream.read(tempbuffer)) > 0) {
            buffer.write(tempbuffer, 0, h);
        }
        return buffer.toByteArray();
    }

    /**
     * Fetches server-side flags. "ERR 400" loads the local flags and succeeds; any other ERR reply
     * fails. Otherwise the second line must hold 32 integers each followed by a comma, such as
     * "1,0,5,...". A non-200 status, a missing comma or a bad number throws and returns false.
     */
    boolean loadServer() {
        boolean success;
        InputStream stream = null;
        HttpConnection conn = null;
        int[] table = new int[32];

        try {
            Debug.print("INF: \u25a0\u25a0\u25a0 loadServer \u25a0\u25a0\u25a0");

            conn = (HttpConnection) Connector.open(baseUrl + "u_cmd.php?c=load&apid=APPID&ver=APPVER", Connector.READ, true);
            if (HttpConnection.HTTP_OK != conn.getResponseCode()) {
                Debug.print("ERR: loadserver");
                throw new Exception();
            }
            stream = conn.openInputStream();
            byte[] b2 = readReply(stream);
            int length = b2.length;
            stream.close();
            stream = null;
            conn.close();
            conn = null;

            String str = bytesToString(b2, 0, length);

            // no save data on the server
            if (str.startsWith("ERR 400")) {
                loadGame(1, 0);
                return true;
            }
            if (str.startsWith("ERR")) {
                return false;
            }

            Debug.print("rs=" + str);
            // second line: 32 comma-terminated flag values
            String str2 = str.substring(str.indexOf('\n') + 1);
            int i = 0;
            for (int k = 0; k < 32; k++) {
                int j = str2.indexOf(',', i);
                table[k] = Integer.parseInt(str2.substring(i, j), 10);
                i = j + 1;
            }

            // Local flags load first, so each zero from the server leaves the local value and each
            // non-zero value overrides it.
            loadGame(1, 0);

            for (int j = 0; j < 32; j++) {
                if (0 != table[j]) {
                    variables[j] = table[j];
                }
            }
            return true;
        } catch (Exception ex) {
            success = false;
            try {
                if (null != stream) {
                    stream.close();
                    stream = null;
                }
                if (null != conn) {
                    conn.close();
                    conn = null;
                }
            } catch (Exception ex2) {
            }
            Debug.print(ex.toString());
        }
        return success;
    }

    /**
     * Clears reveal registers 201-204 so the restored message redraws from its start, reapplies
     * the volume and sets textRefresh so updateScript restarts remembered audio on its next pass.
     */
    void resetTextState() {
        registers[201] = 0;
        registers[202] = 0;
        registers[203] = 0;
        registers[204] = 0;
        applyVolume(0, volumeLevel);
        applyVolume(1, volumeLevel);
        textRefresh = true;
    }

    /**
     * Makes record id exist with length l. If the store already has that many records, the record
     * is rewritten only when its length differs, with buf or l zero bytes; otherwise a new record
     * is added under the next sequential id, so callers must create ids in order. Returns false on
     * any exception.
     */
    boolean writeRecord(String record, int id, int l, byte[] buf) {
        RecordStore _r = null;

        try {
            _r = RecordStore.openRecordStore(record, true);
            if (_r.getNumRecords() >= id) {
                Debug.print("INF: \u6307\u5b9aID\u306e\u5024\u304c\u5c0f\u3055\u3044 id=" + id + ", idnum="
                        + _r.getNumRecords());
                byte[] r = _r.getRecord(id);
                // rewrite the record when its size changed
                if (r.length != l) {
                    Debug.print("INF: \u30b5\u30a4\u30ba\u304c\u5909\u308f\u3063\u3066\u3044\u308b size=" + l
                            + ", r.length=" + r.length);
                    byte[] newData = new byte[l];
                    if (buf != null) {
                        newData = buf;
                    }
                    _r.setRecord(id, newData, 0, newData.length);
                    System.gc();
                }
                _r.closeRecordStore();
                return true;
            }
            byte[] newData = new byte[l];
            if (buf != null) {
                newData = buf;
            }
            int cid = _r.addRecord(newData, 0, newData.length);
            if (cid != id) {
                Debug.print("INF: \u6307\u5b9a\u3057\u305fID\u3068\u9055\u3046\u30ec\u30b3\u30fc\u30c9\u304c\u4f5c\u6210\u3055\u308c\u307e\u3057\u305f\u3002id ="
                        + id + ", cid=" + cid);
            }
            _r.closeRecordStore();
        } catch (Exception e) {
            try {
                if (_r != null) {
                    _r.closeRecordStore();
                }
            } catch (Exception e2) {
            }
            return false;
        }
        System.gc();
        return true;
    }

    void setSoftLabels(String left, String right) {
        // Soft key label index 0 is the left key and 1 the right.
        Advp.setSoftKeyLabel(0, left);
        Advp.setSoftKeyLabel(1, right);
    }

    /**
     * Keeps value in min..max. With wrap, falling below gives max and rising above gives min: (-1,
     * 0, 2) gives 2 and (3, 0, 2) gives 0. Without wrap it clamps: (230, 0, 208) gives 208.
     */
    static int clampWrap(int value, int min, int max, boolean wrap) {
        int result = value;
        if (min > value) {
            if (wrap) {
                result = max;
            } else {
                result = min;
            }
        }
        if (max < value) {
            if (wrap) {
                result = min;
            } else {
                result = max;
            }
        }
        return result;
    }

    /**
     * Returns an integer from min to max inclusive: the unsigned shift makes nextInt non-negative
     * before the modulo. (15, 30) spans 16 values and (-16, 16) spans 33; max must be at least
     * min.
     */
    static int randomRange(int min, int max) {
        return (random.nextInt() >>> 1) % (max + 1 - min) + min;
    }

    static String baseUrl;

    /**
     * Copies count bytes from start and trims trailing zero bytes; an all-zero or empty input runs
     * the index below 0, which is caught and leaves count 0. In platform font mode the rest
     * decodes as UTF-8. In bitmap mode trailing non-digits are trimmed, an optional leading a, b,
     * C, d or e is skipped and the digits index emptyStrings: "b12" gives emptyStrings[12]. Errors
     * return "Error:" plus any text read.
     */
    static String bytesToString(byte[] b, int start, int count) {
        byte[] b2 = new byte[count];
        String str = "";
        int a = 0;
        int i;

        for (i = 0; i < count; i++) {
            b2[i] = b[start + i];
        }

        // drop trailing zero bytes
        try {
            i--;
            while (b2[i] == 0) {
                i--;
                count--;
            }
        } catch (Throwable t1) {
            System.out.print("error here!!");
        }

        String s2;
        try {
            if (textMode != 0) {
                // the text is an index into the string table, optionally prefixed by a letter
                while (b2[i] < '0' || b2[i] > '9') {
                    i--;
                    count--;
                }
                System.out.println("s_len = " + count);
                str = new String(b2, 0, count);
                if (str.length() > 0) {
                    if (str.substring(a, a + 1).charAt(0) == 'a') {
                        a++;
                    } else if (str.substring(a, a + 1).charAt(0) == 'b') {
                        a++;
                    } else if (str.substring(a, a + 1).charAt(0) == 'C') {
                        a++;
                    } else if (str.substring(a, a + 1).charAt(0) == 'd') {
                        a++;
                    } else if (str.substring(a, a + 1).charAt(0) == 'e') {
                        a++;
                    }
                    System.out.println("a = " + Integer.parseInt(str.substring(a)));
                    return emptyStrings[Integer.parseInt(str.substring(a))];
                }
                return str;
            }
            s2 = new String(b2, 0, count, "UTF-8");
        } catch (Throwable t2) {
            s2 = "Error:" + str;
        }
        return s2;
    }

    void resetKeys() {
        // Sets both key states to all bits, so no bit can rise on the first latch and a key held
        // at start is not taken as a tap.
        prevKeyState = -1;
        keyState = -1;
        leftSoftPressed = false;
        rightSoftPressed = false;
    }

    /**
     * Makes the current state the previous one and latches keyBits. Soft key flags are added as
     * bits 131072 and 262144 for one pass, then cleared, so each soft key press is exactly one
     * tap.
     */
    void shiftKeys() {
        prevKeyState = keyState;
        lastKeyState = keyState;
        keyState = keyBits;

        if (lastKeyState == keyState) {
            keyRepeatCount++;
            if (5 < keyRepeatCount) {
                keyRepeatCount = 0;
                lastKeyState = 0;
            }
        } else {
            keyRepeatCount = 0;
        }

        if (leftSoftPressed) {
            keyState |= 131072;
        }
        if (rightSoftPressed) {
            keyState |= 262144;
        }
        leftSoftPressed = false;
        rightSoftPressed = false;
    }

    /**
     * True when any bit of key is set now and none of its bits was set last pass: with mask 8196,
     * pressing up (0x2000) gives true once.
     */
    boolean isKeyTapped(int key) {
        if (0 != (keyState & key) && 0 == (prevKeyState & key)) {
            return true;
        }
        return false;
    }

    /**
     * Tests the fire bit 0x10000, set by the 5 key or the FIRE action.
     */
    boolean isOkTapped(boolean conv) {
        if (isKeyTapped(65536)) {
            return true;
        }
        return false;
    }

    boolean isKeyTappedBit(int keybit, boolean conv) {
        if (isKeyTapped(keybit)) {
            return true;
        }
        return false;
    }

    /**
     * Translates a key press into bits of keyBits. Device soft key codes listed in
     * leftSoftKeyCodes and rightSoftKeyCodes become -6 and -7 first. Keys 2, 4, 6, 8 and 5 share
     * bits with the UP, LEFT, RIGHT, DOWN and FIRE actions; other keys are looked up with
     * getGameAction.
     */
    void onKeyDown(int keyCode) {
        // device specific soft key codes
        if (leftSoftKeyCodes != null) {
            for (int i = 0; i < leftSoftKeyCodes.length; i++) {
                if (leftSoftKeyCodes[i] == keyCode) {
                    keyCode = -6;
                    break;
                }
            }
        }
        if (rightSoftKeyCodes != null) {
            for (int i = 0; i < rightSoftKeyCodes.length; i++) {
                if (rightSoftKeyCodes[i] == keyCode) {
                    keyCode = -7;
                    break;
                }
            }
        }
        switch (keyCode) {
            case -7:
                rightSoftPressed = true;
                break;
            case -6:
                leftSoftPressed = true;
                break;
            case Canvas.KEY_POUND:
                keyBits |= 0x0800;
                break;
            case Canvas.KEY_STAR:
                keyBits |= 0x0400;
                break;
            case Canvas.KEY_NUM0:
                keyBits |= 0x0001;
                break;
            case Canvas.KEY_NUM1:
                keyBits |= 0x0002;
                break;
            case Canvas.KEY_NUM2:
                keyBits |= 0x2000;
                break;
            case Canvas.KEY_NUM3:
                keyBits |= 0x0008;
                break;
            case Canvas.KEY_NUM4:
                keyBits |= 0x1000;
                break;
            case Canvas.KEY_NUM5:
                keyBits |= 0x10000;
                break;
            case Canvas.KEY_NUM6:
                keyBits |= 0x4000;
                break;
            case Canvas.KEY_NUM7:
                keyBits |= 0x0080;
                break;
            case Canvas.KEY_NUM8:
                keyBits |= 0x8000;
                break;
            case Canvas.KEY_NUM9:
                keyBits |= 0x0200;
                break;
            default:
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        keyBits |= 0x2000;
                        break;
                    case Canvas.LEFT:
                        keyBits |= 0x1000;
                        break;
                    case Canvas.RIGHT:
                        keyBits |= 0x4000;
                        break;
                    case Canvas.DOWN:
                        keyBits |= 0x8000;
                        break;
                    case Canvas.FIRE:
                        keyBits |= 0x10000;
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Clears the key's bit by XOR, which assumes each release follows its own press; soft keys
     * need nothing here since their flags last one pass.
     */
    void onKeyUp(int keyCode) {
        if (leftSoftKeyCodes != null) {
            for (int i = 0; i < leftSoftKeyCodes.length; i++) {
                if (leftSoftKeyCodes[i] == keyCode) {
                    keyCode = -6;
                    break;
                }
            }
        }
        if (rightSoftKeyCodes != null) {
            for (int i = 0; i < rightSoftKeyCodes.length; i++) {
                if (rightSoftKeyCodes[i] == keyCode) {
                    keyCode = -7;
                    break;
                }
            }
        }

        switch (keyCode) {
            case -7:
            case -6:
                break;
            case Canvas.KEY_POUND:
                keyBits ^= 0x0800;
                break;
            case Canvas.KEY_STAR:
                keyBits ^= 0x0400;
                break;
            case Canvas.KEY_NUM0:
                keyBits ^= 0x0001;
                break;
            case Canvas.KEY_NUM1:
                keyBits ^= 0x0002;
                break;
            case Canvas.KEY_NUM2:
                keyBits ^= 0x2000;
                break;
            case Canvas.KEY_NUM3:
                keyBits ^= 0x0008;
                break;
            case Canvas.KEY_NUM4:
                keyBits ^= 0x1000;
                break;
            case Canvas.KEY_NUM5:
                keyBits ^= 0x10000;
                break;
            case Canvas.KEY_NUM6:
                keyBits ^= 0x4000;
                break;
            case Canvas.KEY_NUM7:
                keyBits ^= 0x0080;
                break;
            case Canvas.KEY_NUM8:
                keyBits ^= 0x8000;
                break;
            case Canvas.KEY_NUM9:
                keyBits ^= 0x0200;
                break;
            default:
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        keyBits ^= 0x2000;
                        break;
                    case Canvas.LEFT:
                        keyBits ^= 0x1000;
                        break;
                    case Canvas.RIGHT:
                        keyBits ^= 0x4000;
                        break;
                    case Canvas.DOWN:
                        keyBits ^= 0x8000;
                        break;
                    case Canvas.FIRE:
                        keyBits ^= 0x10000;
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    static void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    static void resetClip() {
        // Restores the full 240x240 clip before each frame.
        GraphicsUtil.setClipRect(graphics, 0, 0, 240, 240);
    }

    static void setColorRgb(int red, int green, int blue) {
        graphics.setColor(red, green, blue);
    }

    /**
     * Indices 0-13 set fixed colours: 0 white, 1 black, 2 grey, 3 red, 4 green, 5 blue; other
     * indices leave the colour unchanged.
     */
    static void setColorIndex(int index) {
        if (0 == index) {
            setColorRgb(255, 255, 255);
        }
        if (1 == index) {
            setColorRgb(0, 0, 0);
        }
        if (2 == index) {
            setColorRgb(128, 128, 128);
        }
        if (3 == index) {
            setColorRgb(255, 0, 0);
        }
        if (4 == index) {
            setColorRgb(0, 255, 0);
        }
        if (5 == index) {
            setColorRgb(0, 0, 255);
        }
        if (6 == index) {
            setColorRgb(255, 255, 0);
        }
        if (7 == index) {
            setColorRgb(0, 255, 255);
        }
        if (8 == index) {
            setColorRgb(255, 0, 255);
        }
        if (9 == index) {
            setColorRgb(0, 88, 255);
        }
        if (10 == index) {
            setColorRgb(0xee, 0x80, 0x47);
        }
        if (11 == index) {
            setColorRgb(0xf7, 0x11, 0x55);
        }
        if (12 == index) {
            setColorRgb(0xd1, 0x54, 0x00);
        }
        if (13 == index) {
            setColorRgb(0xe8, 0xe5, 0x9f);
        }
    }

    // type 0: text, 1: shadow, 2 and 3: outline
    static void setPalette(int variation, int type) {
        // white
        if (0 == variation) {
            if (0 == type) {
                setColorRgb(255, 255, 255);
            }
            if (1 == type) {
                setColorRgb(192, 192, 192);
            }
            if (2 == type) {
                setColorRgb(64, 64, 64);
            }
            if (3 == type) {
                setColorRgb(64, 64, 64);
            }
        }
        // black
        if (1 == variation) {
            if (0 == type) {
                setColorRgb(0, 0, 0);
            }
            if (1 == type) {
                setColorRgb(128, 128, 128);
            }
            if (2 == type) {
                setColorRgb(255, 255, 255);
            }
            if (3 == type) {
                setColorRgb(255, 255, 255);
            }
        }
        // gray
        if (2 == variation) {
            if (0 == type) {
                setColorRgb(128, 128, 128);
            }
            if (1 == type) {
                setColorRgb(211, 211, 211);
            }
            if (2 == type) {
                setColorRgb(185, 185, 185);
            }
            if (3 == type) {
                setColorRgb(185, 185, 185);
            }
        }
        // red
        if (3 == variation) {
            if (0 == type) {
                setColorRgb(255, 0, 0);
            }
            if (1 == type) {
                setColorRgb(255, 192, 192);
            }
            if (2 == type) {
                setColorRgb(64, 64, 64);
            }
            if (3 == type) {
                setColorRgb(64, 64, 64);
            }
        }
        // green
        if (4 == variation) {
            if (0 == type) {
                setColorRgb(0, 255, 0);
            }
            if (1 == type) {
                setColorRgb(0, 128, 0);
            }
            if (2 == type) {
                setColorRgb(64, 64, 64);
            }
            if (3 == type) {
                setColorRgb(64, 64, 64);
            }
        }
        // blue
        if (5 == variation) {
            if (0 == type) {
                setColorRgb(0, 0, 255);
            }
            if (1 == type) {
                setColorRgb(192, 192, 255);
            }
            if (2 == type) {
                setColorRgb(128, 128, 128);
            }
            if (3 == type) {
                setColorRgb(128, 128, 128);
            }
        }
        // yellow
        if (6 == variation) {
            if (0 == type) {
                setColorRgb(255, 255, 0);
            }
            if (1 == type) {
                setColorRgb(224, 224, 192);
            }
            if (2 == type) {
                setColorRgb(64, 64, 64);
            }
            if (3 == type) {
                setColorRgb(64, 64, 64);
            }
        }
        // cyan
        if (7 == variation) {
            if (0 == type) {
                setColorRgb(0, 255, 255);
            }
            if (1 == type) {
                setColorRgb(192, 255, 255);
            }
            if (2 == type) {
                setColorRgb(64, 64, 64);
            }
            if (3 == type) {
                setColorRgb(64, 64, 64);
            }
        }
        // magenta
        if (8 == variation) {
            if (0 == type) {
                setColorRgb(255, 0, 255);
            }
            if (1 == type) {
                setColorRgb(255, 192, 255);
            }
            if (2 == type) {
                setColorRgb(64, 64, 64);
            }
            if (3 == type) {
                setColorRgb(64, 64, 64);
            }
        }

        // Variations beyond 8 carry their own shadow and outline shades; unknown variations or
        // types leave the colour unchanged.
        if (9 == variation) {
            if (0 == type) {
                setColorRgb(0, 88, 255);
            }
            if (1 == type) {
                setColorRgb(0, 255, 254);
            }
            if (2 == type) {
                setColorRgb(8, 239, 252);
            }
            if (3 == type) {
                setColorRgb(8, 239, 252);
            }
        }
        if (10 == variation) {
            if (0 == type) {
                setColorRgb(0xee, 0x80, 0x47);
            }
            if (1 == type) {
                setColorRgb(0xe0, 0x53, 0x0b);
            }
            if (2 == type) {
                setColorRgb(0xde, 0x40, 0x00);
            }
            if (3 == type) {
                setColorRgb(0xde, 0x40, 0x00);
            }
        }
        if (11 == variation) {
            if (0 == type) {
                setColorRgb(0xf7, 0x11, 0x55);
            }
            if (1 == type) {
                setColorRgb(0xcd, 0x09, 0x43);
            }
            if (2 == type) {
                setColorRgb(0xa8, 0x00, 0x2b);
            }
            if (3 == type) {
                setColorRgb(0xa8, 0x00, 0x2b);
            }
        }
        if (12 == variation) {
            if (0 == type) {
                setColorRgb(0xd1, 0x54, 0xff);
            }
            if (1 == type) {
                setColorRgb(0xff, 0x81, 0xff);
            }
            if (2 == type) {
                setColorRgb(0xd8, 0x5d, 0x40);
            }
            if (3 == type) {
                setColorRgb(0xd8, 0x5d, 0x40);
            }
        }
        if (13 == variation) {
            if (0 == type) {
                setColorRgb(0xe8, 0xe5, 0x9f);
            }
            if (1 == type) {
                setColorRgb(0xf1, 0x25, 0x92);
            }
            if (2 == type) {
                setColorRgb(0xed, 0x3f, 0x92);
            }
            if (3 == type) {
                setColorRgb(0xed, 0x3f, 0x92);
            }
        }
    }

    // printable ASCII maps to the font sheet, anything else to glyph 3
    private static int charToGlyph(char ch) {
        // Example: a space gives glyph 0, "A" (65) gives 33 and a tab gives 3.
        return (ch < 32 || ch > 127) ? 3 : ch - 32;
    }

    /**
     * Width of one character in the bitmap font, from CharWidths.
     */
    public static int charWidth(char ch) {
        return CharWidths.charWidthTable[charToGlyph(ch)];
    }

    public static int textWidth;

    /**
     * Platform font mode measures with the Font; bitmap mode sums glyph widths, skipping "$" and
     * the digit after it: "$3AB" counts only A and B. The sum is also left in textWidth, and an
     * exception returns the partial sum.
     */
    public static int stringWidth(String s) {
        try {
            if (textMode == 0) {
                return FontMetrics.font.stringWidth(s);
            }
            textWidth = 0;
            for (int i = 0; i < s.length(); i++) {
                System.out.println("string.length() =" + s.length());
                // "$n" switches the font and takes no room
                if (s.charAt(i) == '$') {
                    textWidth += 0;
                    i++;
                } else {
                    textWidth += charWidth(s.charAt(i));
                    System.out.println("width = " + charWidth(s.charAt(i)));
                }
            }
        } catch (Exception e) {
            System.out.println("right here!!");
        }
        return textWidth;
    }

    // word-wraps str into the given width; '|' forces a line break; returns the next y
    public int drawWrapped(Graphics g, String str, int lim, int x, int y, int width, int height) {
        try {
            // Platform font mode steps by FontMetrics.lineSpacing; bitmap mode keeps lineHeight2
            // and narrows the width by 4. lim -1 means the whole string.
            int h = lineHeight2;
            if (textMode == 0) {
                h = FontMetrics.lineSpacing;
            } else {
                width -= 4;
            }
            int nowCharCount = 0;
            int count = 0;
            if (lim == -1) {
                lim = str.length();
            }
            int n = 0;
            int color = 0;
            // Stops when the next line would start at or below height - h. Each inner pass extends
            // the current line one character at a time, remembering the last space.
            while (count < lim && y < height - h) {
                while (count < lim) {
                    if (str.charAt(count) == ' ') {
                        n = count;
                    }
                    // "|" flushes the text before it, skips the bar and adds 2 extra pixels.
                    if (str.charAt(count) == '|') {
                        if (count - 1 >= nowCharCount) {
                            drawStyledString(FontMetrics.font, str.substring(nowCharCount, count), x, y, color, 1);
                            y += h;
                        }
                        count++;
                        nowCharCount = count;
                        y += 2;
                        break;
                    }
                    // Once the line reaches width, platform font mode backs off one character
                    // while bitmap mode breaks after the last space seen.
                    if (stringWidth(str.substring(nowCharCount, count)) < width) {
                        count++;
                        continue;
                    }
                    if (textMode == 0) {
                        count--;
                    } else {
                        count = n + 1;
                    }
                    drawStyledString(FontMetrics.font, str.substring(nowCharCount, count), x, y, color, 1);
                    nowCharCount = count;
                    y += h;
                    break;
                }
            }

            // Draws what remains after the loop; when lim is shorter than the string the last
            // counted character is dropped.
            if (count - 1 >= nowCharCount) {
                drawStyledString(FontMetrics.font, str.substring(nowCharCount, lim == str.length() ? count : count - 1),
                        x, y, color, 1);
                y += h;
            }
        } catch (Exception e) {
            System.out.println("Here!!!");
        }

        return y;
    }

    /**
     * fontCode is the font image index in use, set by loadFontImages.
     */
    private static byte fontCode;
    private static int fontRowY;
    private static int fontColY;
    private static Image[] fontImages = null;
    /**
     * lineHeight2 is both the text row step and the glyph cell height; glyphSize is the cell
     * width.
     */
    static int lineHeight2 = 12;
    static int glyphSize = 12;
    static int spacing = 6;

    /**
     * Selects font image code for drawFontString and loads all 11 font images on the first call;
     * later calls only switch the code.
     */
    public static void loadFontImages(int code) {
        fontCode = (byte) code;
        fontColY = code % 10 * lineHeight2;
        fontRowY = code / 10 * lineHeight2;
        if (fontImages == null) {
            fontImages = new Image[11];
            fontImages[0] = GraphicsUtil.loadImage(fontNames[0]);
            fontImages[1] = GraphicsUtil.loadImage(fontNames[1]);
            fontImages[2] = GraphicsUtil.loadImage(fontNames[2]);
            fontImages[3] = GraphicsUtil.loadImage(fontNames[3]);
            fontImages[4] = GraphicsUtil.loadImage(fontNames[4]);
            fontImages[5] = GraphicsUtil.loadImage(fontNames[5]);
            fontImages[6] = GraphicsUtil.loadImage(fontNames[6]);
            fontImages[7] = GraphicsUtil.loadImage(fontNames[7]);
            fontImages[8] = GraphicsUtil.loadImage(fontNames[8]);
            fontImages[9] = GraphicsUtil.loadImage(fontNames[9]);
            fontImages[10] = GraphicsUtil.loadImage(fontNames[10]);
        }
    }

    // bitmap font output; "$n" switches to font image n, codes of 10 and above are outlined
    public static void drawFontString(Graphics g, String text, int x, int y, int code, int anchor) {
        loadFontImages(code);
        if (text != null && text.length() != 0) {
            int h = lineHeight2;
            try {
                // Adjusts the origin for the anchor: centring subtracts half the line height or
                // half the string width, right or bottom the full amount; TOP|LEFT needs nothing.
                switch (anchor) {
                    case Graphics.VCENTER | Graphics.HCENTER:
                        y -= h >> 1;
                        x -= stringWidth(text) >> 1;
                        break;
                    case Graphics.VCENTER | Graphics.LEFT:
                        y -= h >> 1;
                        break;
                    case Graphics.VCENTER | Graphics.RIGHT:
                        y -= h >> 1;
                        x -= stringWidth(text);
                        break;
                    case Graphics.TOP | Graphics.HCENTER:
                        x -= stringWidth(text) >> 1;
                        break;
                    case Graphics.TOP | Graphics.RIGHT:
                        x -= stringWidth(text);
                        break;
                    case Graphics.BOTTOM | Graphics.HCENTER:
                        y -= h;
                        x -= stringWidth(text) >> 1;
                        break;
                    case Graphics.BOTTOM | Graphics.LEFT:
                        y -= h;
                        break;
                    case Graphics.BOTTOM | Graphics.RIGHT:
                        y -= h;
                        x -= stringWidth(text);
                        break;
                    default:
                        break;
                }
                // drawX starts one cell left of x and advances by each glyph's width before the
                // glyph is drawn.
                int drawX = x - glyphSize;
                y--;
                for (int i = 0; i < text.length(); i++) {
                    int charIdx = charToGlyph(text.charAt(i));
                    if (text.charAt(i) == '$') {
                        i++;
                        loadFontImages(text.charAt(i) - 48);
                        i++;
                        charIdx = charToGlyph(text.charAt(i));
                    }
                    drawX += CharWidths.charWidthTable[charIdx];
                    // Glyph sheets hold 16 glyphs per column: "A" (33) is at column 2, row 1,
                    // source x 24 and y 12.
                    int srcY = charIdx % 16 * lineHeight2;
                    int srcX = charIdx / 16 * glyphSize;
                    // Codes 10 and above draw four copies offset one pixel up, down, left and
                    // right.
                    if (fontCode >= 10) {
                        GraphicsUtil.drawImageRegion(
                                g, fontImages[fontCode], srcX, srcY, glyphSize, lineHeight2, 0, drawX, y - 1, Graphics.TOP | Graphics.LEFT);
                        GraphicsUtil.drawImageRegion(
                                g, fontImages[fontCode], srcX, srcY, glyphSize, lineHeight2, 0, drawX, y + 1, Graphics.TOP | Graphics.LEFT);
                        GraphicsUtil.drawImageRegion(
                                g, fontImages[fontCode], srcX, srcY, glyphSize, lineHeight2, 0, drawX - 1, y, Graphics.TOP | Graphics.LEFT);
                        GraphicsUtil.drawImageRegion(
                                g, fontImages[fontCode], srcX, srcY, glyphSize, lineHeight2, 0, drawX + 1, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        GraphicsUtil.drawImageRegion(
                                g, fontImages[fontCode], srcX, srcY, glyphSize, lineHeight2, 0, drawX, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } catch (Exception e) {
                System.out.println("drawString");
            }
        }
    }

    /**
     * Draws text with an anchor mask: 0x10 lifts it by the font height, 0x20 by half (vertical
     * centring), 4 centres and 8 right-aligns horizontally, 0x400 adds an outline; 4 + 32 centres
     * both ways. Platform font mode layers palette types 3, 2 and 1 at one-pixel offsets, a
     * shadow, then the main colour; bitmap mode passes the palette number to drawFontString as the
     * font image.
     */
    static void drawStyledString(Font font, String string, int x, int y, int color, int anchor) {
        graphics.setFont(font);

        if (0 != (0x10 & anchor)) {
            y -= font.getHeight();
        }
        if (0 != (0x20 & anchor)) {
            y -= font.getHeight() / 2;
        }

        // always top-aligned; 4 centres, 8 right-aligns, else left
        int drawAnchor;
        if ((anchor & 4) > 0) {
            drawAnchor = Graphics.TOP | Graphics.HCENTER;
        } else if ((anchor & 8) > 0) {
            drawAnchor = Graphics.TOP | Graphics.RIGHT;
        } else {
            drawAnchor = Graphics.TOP | Graphics.LEFT;
        }

        // outline
        if (0 != (0x400 & anchor)) {
            setPalette(color, 3);
            GraphicsUtil.drawText(graphics, string, x - 1, y - 1, drawAnchor);
            setPalette(color, 2);
            GraphicsUtil.drawText(graphics, string, x, y - 1, drawAnchor);
            setPalette(color, 1);
            GraphicsUtil.drawText(graphics, string, x - 1, y, drawAnchor);
            GraphicsUtil.drawTextOutline(graphics, string, x, y, drawAnchor);
        }

        // shadow and normal text
        if (textMode == 0) {
            setPalette(color, 3);
            GraphicsUtil.drawText(graphics, string, x + 1, y + 1, drawAnchor);
            setPalette(color, 2);
            GraphicsUtil.drawText(graphics, string, x, y + 1, drawAnchor);
            setPalette(color, 1);
            GraphicsUtil.drawText(graphics, string, x + 1, y, drawAnchor);
            GraphicsUtil.drawTextShadow(graphics, string, x, y, drawAnchor);
            setPalette(color, 0);
            GraphicsUtil.drawText(graphics, string, x, y, drawAnchor);
        } else {
            drawFontString(graphics, string, x, y, color, drawAnchor);
        }
    }

    static void drawImageAt(Image image, int x, int y, int anchor) {
        if (null == image) {
            return;
        }
        GraphicsUtil.drawImageAt(graphics, image, x, y, anchor);
    }

    /**
     * Draws the whole image with the current transform; setTransform must be reset to 0 after a
     * transformed draw, as drawScene and drawSprites do.
     */
    static void drawImageTransformed(Image image, int x, int y) {
        if (null == image) {
            return;
        }
        GraphicsUtil.drawImageRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), imageTransform, x,
                y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Uncached images are loaded by name on every draw and not stored.
     */
    static void drawResourceImage(int index, int x, int y) {
        if (images[index] != null) {
            drawImageTransformed(images[index], x, y);
        } else {
            drawImageTransformed(GraphicsUtil.loadImage(resourceNames[index]), x, y);
        }
    }

    /**
     * A null image draws a 30x30 block at the origin in the current colour; exceptions from the
     * region draw are swallowed.
     */
    static void drawImageRegion(Image img, int x, int y, int srcX, int srcY, int width, int height) {
        try {
            if (null != img) {
                GraphicsUtil.drawImageRegion(graphics, img, srcX, srcY, width, height, imageTransform, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                fillRect(0, 0, 30, 30);
            }
        } catch (Exception ex) {
        }
    }

    static void drawRectFrame(int x, int y, int w, int h) {
        GraphicsUtil.drawRectFrame(graphics, x, y, w, h);
    }

    static void fillRect(int x, int y, int w, int h) {
        GraphicsUtil.fillRectSized(graphics, x, y, w, h);
    }

    // lays the colour at alpha over the rectangle, leaving backAlpha of the scene showing through
    static void drawTint(int mode, int alpha, int backAlpha, int red, int green, int blue, int x, int y, int width,
            int height) {
        // Allocates a width x height ARGB array on every call, 57,600 ints for the full buffer;
        // each pixel is alpha << 24 | red << 16 | green << 8 | blue, so alpha 160 with white gives
        // 0xA0FFFFFF.
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = alpha << 24 | red << 16 | green << 8 | blue;
        }
        graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void setTransform(int i) {
        imageTransform = transformIndex(i);
    }

    /**
     * Maps script transform codes for GraphicsUtil: 1 and 2 swap to 2 and 1, 4 becomes 6, and 0,
     * 3, 5 and other values pass through.
     */
    static int transformIndex(int i) {
        int back = i;
        switch (i) {
            case 0:
                back = 0;
                break;
            case 1:
                back = 2;
                break;
            case 2:
                back = 1;
                break;
            case 3:
                back = 3;
                break;
            case 4:
                back = 6;
                break;
            case 5:
                back = 5;
                break;
            default:
                break;
        }
        return back;
    }

    /**
     * Returns the first free stop slot, or -1 when all ten are pending.
     */
    int findFreeSlot() {
        for (int i = 0; i < 10; i++) {
            if (0 == stopRequests[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clears pending stops and the four channel slot entries.
     */
    void resetSlots() {
        for (int i = 0; i < 10; i++) {
            stopRequests[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            slotCount[i] = 0;
            slotIndex[i] = -1;
            slotActive[i] = false;
        }
    }

    // carries out the stop requests queued by requestStop
    void runStopRequests() {
        // Runs once per pass; each pending request stops its channel type and frees its slot.
        for (int i = 0; i < 10; i++) {
            if (0 != stopRequests[i]) {
                GraphicsUtil.stopSound(stopTypes[i]);
                stopRequests[i] = 0;
            }
        }
    }

    /**
     * Remembers the index per channel so isSoundPlaying can ask about it; a looping sound passes
     * count -1, others 1.
     */
    void startSound(int type, int index, boolean loop) {
        soundIndices[type] = index;
        GraphicsUtil.playSound((byte) type, (byte) index, loop ? -1 : 1);
    }

    /**
     * Defers the stop to runStopRequests later in the pass; when every slot is pending the request
     * is dropped.
     */
    void requestStop(int type) {
        int slot = findFreeSlot();
        if (0 <= slot) {
            stopRequests[slot] = 2;
            stopTypes[slot] = type;
            soundIndices[slot] = 0;
        }
    }

    /**
     * Levels 0-3 map to volume 0, 25, 50 and 100.
     */
    void applyVolume(int channel, int level) {
        GraphicsUtil.setVolume((new int[]{0, 25, 50, 100})[level]);
    }

    boolean isSoundPlaying(int type) {
        return GraphicsUtil.isPlaying((byte) soundIndices[type]);
    }

    /**
     * Clears the whole screen black, then copies the buffer at the centring offsets and draws the
     * soft keys only when a bar was reserved.
     */
    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (backImage == null) {
            return;
        }
        g.drawImage(backImage, drawOffsetX, drawOffsetY, Graphics.TOP | Graphics.LEFT);
        if (softKeyBarHeight > 0) {
            midlet.paintSoftKeys(g);
        }
    }

    /**
     * Graphics of the off-screen buffer, shared by every static draw helper.
     */
    static Graphics graphics;
    static int drawOffsetX = 0;
    static int drawOffsetY = 0;
    static int imageTransform = 0;
    static Command leftCommand = null;
    static Command rightCommand = null;
    static boolean leftSoftPressed = false;
    static boolean rightSoftPressed = false;
    /**
     * Seeded from the clock and shared by randomRange.
     */
    static Random random = new Random(System.currentTimeMillis());

    static int coins = 100;
    /**
     * keyState is this pass's latched keys, prevKeyState the previous pass's, and keyBits the raw
     * bits updated by key events.
     */
    static int keyState = 0;
    static int prevKeyState = 0;
    static int lastKeyState = 0;
    static int keyRepeatCount = 0;
    static int keyBits = 0;

    static int frameTime = 0;
    static int menuTick = 0;
    static int volumeLevel = 2;
    static int textSpeed = 2;
    static boolean paused = false;
    static boolean hasSaveData = true;
    static boolean soundOn = true;
    static boolean redrawNeeded = true;
    static boolean clearBackground = true;
    static boolean actionReady = false;
    /**
     * Toggles every pass; drawing happens on the passes where it is true.
     */
    static boolean halfFrame = true;
    static boolean textVisible = true;

    /**
     * Scene states as used here: 1 title screens, 2 play, 3 dialog, 4 system menu, 5 end of
     * script, 6 quit, 7 load slots, 8 save slots, 9 message log.
     */
    static int sceneState = 0;
    static int prevSceneState = 0;
    static int screenId = 0;
    static int loadProgress = 0;
    static boolean loadRequested = false;
    static boolean loadDone = false;
    static int loadPercent = 0;
    /**
     * menuValues[0] is the menu row, [3] the value column and [5] the result-message flag; menuMax
     * holds the matching counts.
     */
    static int[] menuValues = new int[6];
    static int[] menuMax = new int[6];
    static int[] menuIds = new int[4];
    static boolean inSubMenu;
    static int subCursor;
    static boolean[] slotEmpty = new boolean[3];

    // script interpreter
    static int[] heroineStats = new int[7];
    static int scriptMode = -1;
    /**
     * Codes of up to four multi-pass commands in progress, -1 when free; activeOpParams holds each
     * one's slot parameter.
     */
    static int[] activeOps = new int[4];
    static int[] activeOpParams = new int[4];
    /**
     * Label number to byte offset into scriptBytes, filled from script_l.bin.
     */
    static int[] scriptOffsets = new int[1024];
    static byte[] scriptBytes = null;
    static int scriptPos = 0;

    /**
     * Start of the command being run; saves and the log store this rather than scriptPos.
     */
    static int savePos = 0;
    static int logIndex = 0;
    /**
     * Newest message start first; -1 marks an empty entry.
     */
    static int[] logPositions = new int[5];
    /**
     * Script variables: 0-31 are flags in record 2, 33-42 globals in record 3, and 43-128 per-slot
     * locals cleared by resetState.
     */
    static int[] variables = new int[200];
    /**
     * Shared command state: 0-1 wait, 2-18 choices, 19 chapter, 20-23 soft key actions, 24-184
     * seven sprite blocks of 23, 185-190 background, 191-196 movement, 197-206 text, 207-218 three
     * plates, 219-224 fade, 225-234 quake, 235-236 flash, 237-240 audio. The whole array is saved
     * in each slot.
     */
    static int[] registers = new int[241];

    static String currentMessage = null;
    static String spareText = null;
    static String questionText = null;
    static String[] choiceTexts = new String[4];
    static String[] pairLabels = new String[2];
    static boolean choiceSelecting = true;
    static boolean textRefresh = false;
    static int[] offsetTable = {
        40, 80, 120, 160, 200, 60, 180
    };
    /**
     * Indices 0-39 are sprite images, 52 onward backgrounds drawn through drawResourceImage, and
     * 60-68 the title and text UI images.
     */
    static Image[] images = new Image[69];
    static int menuX;
    static int menuWidth;
    static boolean wideText = false;

    public static int textMode;
    static boolean gameStarted = false;
    /**
     * A non-zero stopRequests entry marks a pending stop, with stopTypes giving its channel;
     * soundIndices keeps each channel's current sound.
     */
    static int[] stopRequests = new int[10];
    static int[] stopTypes = new int[10];
    static int[] soundIndices = new int[10];
    static int[] slotCount = new int[4];
    static int[] slotIndex = new int[4];
    static boolean[] slotActive = new boolean[4];
    static int[] savedTime = new int[7];
    static String[] heroineNames = {
        "HEROINE_NAME_1", "HEROINE_NAME_2", "HEROINE_NAME_3"
    };
    static String lastText = null;
    static int pendingSlot = 0;
    static int spareCounter = 0;
    /**
     * Sprite codes in image order: a code's position is its image index, and -1 ends the list for
     * indexOfRule.
     */
    static int[] ruleCodes = {
        100, 101, 102, 103, 104, 105, 110, 111, 112, 113,
        120, 121, 122, 130, 131, 132, 140, 141, 150, 151,
        152, 153, 160, 161, 162, 170, 171, 180, 181, 182, 183, 184,
        185, 186, 187, 188, 189, 190, 191, 192, 193, 194, 195, 196,
        197, 198, 199, 200, 201, 202, 203, 204, -1
    };
    /**
     * While these tables are empty, drawSprites draws no overlay frames, since every index fails
     * its length check.
     */
    static int[][] spriteOffsets = new int[0][];
    static int[][] spriteSizes = new int[0][];
    static String[] labelsA = {
        ""
    };
    static String[] labelsB = {
        ""
    };
    static int[] rowStart = {
        0, 3, 6, 8, 11, 13, 16, 19, 21, 22
    };
    static int[] rowSize = {
        3, 3, 2, 3, 2, 3, 3, 2, 1, 1
    };

    /**
     * actionSignal is the one-pass jump pulse; softLabelsShown tracks whether action labels are
     * up; canAct is false while a blocking op runs.
     */
    static boolean actionSignal = false;
    static boolean softLabelsShown = false;
    static boolean canAct = true;
    /**
     * Message y from the last drawText, where drawChoices starts its rows.
     */
    public static int textBottom;
}
