/*
 * Runs bytecode scripts in up to five slots, one frame at a time. loadSlot finds a named entry in
 * a script file (cached in a 62-entry file table), then copies that entry's jump table and code
 * into a free slot. runSlot reads 2-byte opcodes from the slot's position until an opcode ends the
 * frame, and the next call resumes from there. Flags, primary and secondary registers, and page
 * objects are arrays shared with the caller. Opcodes 7, 8 and 1 coordinate slots through the
 * single pendingTarget field, and opcodes outside 0–25 go to the subclass through
 * handleExtendedOpcode.
 */
package jp.co.cymevan.engine;

import java.io.UnsupportedEncodingException;

/**
 * Abstract interpreter for the engine's scripting language.
 * Each opcode is a 2-byte tag followed by opcode-specific operands.
 *
 * @wiki.class スクリプトインタプリタ
 * @wiki.desc ゲームスクリプトを実行する抽象インタプリタクラス。
 * <p>スクリプトは5つのスロットに読み込まれ、{@link #runSlot(int)}で1スロットずつ実行される。
 * 本クラスで制御フロー、フラグ、変数、オブジェクト定義の命令を処理し、
 * 未知の命令はサブクラスの{@link #handleExtendedOpcode(int)}で処理する。</p>
 *
 * @see PageScroller
 * @see TouchManager
 */
public abstract class ScriptInterpreter {

    // ================================================================
    //  Core interpreter state
    // ================================================================

    public boolean ready;

    /**
     * スクリプトファイルの読み込みに使うエンジン本体です。
     */
    public TouchManager hostSystem;
    /**
     * 現在実行中のスロット番号です。
     */
    public int activeSlot;
    /**
     * プライマリ変数領域です。
     */
    public int[] primaryRegs;
    /**
     * セカンダリ変数領域です。<br>
     * 初期値はnullです。
     */
    public int[] secondaryRegs;
    /**
     * フラグのビット配列です。1要素に32個のフラグを格納します。
     */
    public int[] flagBits;
    /**
     * 使用するスロット数です。
     */
    public int slotCount;

    public int mode;
    /**
     * 各スロットのコマンド9用待機カウンタです。
     */
    private int[] repeatCounters;

    /** コマンド5で読み込む分岐先インデックスの一時領域です。 */
    public byte[] scratch;

    /**
     * コマンド8で読み込んだスロットの番号です。<br>
     * -1はそのスロットの終了、-2は未使用を表します。
     */
    public int pendingTarget;

    /**
     * 命令のオペランドの一時領域です。
     */
    protected int[] operands;
    /**
     * 命令の文字列引数の一時領域です。
     */
    public String[] strings;
    /**
     * コマンド5で参照する分岐先インデックスの位置です。
     */
    public int scratchIndex;

    // ================================================================
    //  Script slot table (5 execution slots)
    // ================================================================

    /** 各スロットのスクリプトファイル名です。 */
    protected String[] slotNames;
    /** 各スロットのエントリ名です。 */
    protected String[] slotKeys;
    /** 各スロットがロード済みかどうかです。 */
    public boolean[] slotLoaded;
    /**
     * 各スロットのジャンプテーブルの要素数です。
     */
    protected int[] slotJumpCounts;
    /**
     * 各スロットの命令列です。
     */
    protected byte[][] slotCode;
    /**
     * 各スロットのジャンプテーブルです。
     */
    protected int[][] slotJumpTables;
    /**
     * 各スロットの呼び出しスタックの深さです。
     */
    protected int[] stackDepths;

    /**
     * 各スロットの呼び出しスタック (深さ16) です。
     */
    private int[][] callStacks;

    /**
     * オブジェクト種別ごとのlayoutModeの既定値です。
     */
    public int[] defaultLayoutModes;

    /**
     * オブジェクト種別ごとのセルの高さの既定値です。
     */
    public int[] defaultCellHeights;
    /**
     * オブジェクト種別ごとのX方向の間隔の既定値です。
     */
    public int[] defaultMarginX;
    /**
     * オブジェクト種別ごとのY方向の間隔の既定値です。
     */
    public int[] defaultMarginY;

    /** コマンド24で有効にしたオブジェクトの番号です。(-1: なし) */
    public int activeObject;

    /** ページオブジェクトの配列です。 */
    public PageScroller[] objects;

    /**
     * 各スロットの実行位置です。
     */
    public int[] slotPositions;

    // ================================================================
    //  Script file cache (avoids re-loading the same file)
    // ================================================================

    /** キャッシュ済みファイル名です。 */
    private String[] cachedKeys;
    /** キャッシュ済みファイルデータです。 */
    protected byte[][] cachedData;
    /** 各キャッシュを使用しているスロットのビットマスクです。 */
    private int[] cacheUsage;

    /** readLineで最後に読み取った行です。 */
    protected String decodedName;

    /**
     * Holds the object number read by opcodes 24 and 25.
     */
    private int[] tempArgs;
    
    public int objectIndex;  // defobj index
    public int objectClass;  // defobj class
    public boolean objectFlag;   // defobj flag
    public int objectX, objectY;  // defobj position
    public int objectWidth;  // defobj cell width
    public int objectRows, objectColumns; // defobj visible rows and columns
    public int objectArgCount;  // defobj argument count

    public int pendingIndex;

    public int pendingCount;

    /**
     * regs, flags and objs are stored as given rather than copied, so script writes are visible to
     * the caller; secondaryRegs stays null until set from outside, which the opcodes using it (13,
     * 15, 16, 17, 19, 21) need.
     */
    public ScriptInterpreter(TouchManager gameSystem, int[] regs, int[] flags, PageScroller[] objs) {
        scratchIndex = 0;

        operands = new int[20];
        strings = new String[10];

        // Each file-cache entry has a bit mask in cacheUsage with one bit per slot; resetSlot
        // frees the entry when the mask reaches zero.
        cachedKeys = new String[62];
        cachedData = new byte[62][];
        cacheUsage = new int[62];
        decodedName = "";
        tempArgs = new int[10];

        ready = false;
        defaultMarginX = new int[257];
        defaultMarginY = new int[257];
        defaultCellHeights = new int[257];
        activeObject = -1;
        defaultLayoutModes = new int[257];

        this.hostSystem = gameSystem;
        this.primaryRegs = regs;
        this.secondaryRegs = null;
        this.flagBits = flags;
        this.objects = objs;

        primaryRegs[3] = 22;
        slotCount = 5;
        mode = 0;
        pendingTarget = -2;

        // Script loading slots
        slotNames = new String[5];
        slotKeys = new String[5];
        slotLoaded = new boolean[5];

        // Script execution slots
        slotJumpCounts = new int[5];
        slotJumpTables = new int[5][];
        slotCode = new byte[5][];
        slotPositions = new int[5];

        callStacks = new int[5][16];
        stackDepths = new int[5];
        repeatCounters = new int[5];

        // Only indices 0–255 get defaults; this covers every class that opcode 23 can read from
        // its single byte, and index 256 keeps zero.
        for (int i = 0; i < 256; i++) {
            defaultLayoutModes[i] = 0;
            defaultCellHeights[i] = 80;
            defaultMarginX[i] = 10;
            defaultMarginY[i] = 15;
        }
    }

    // ================================================================
    //  Command hooks for subclasses
    // ================================================================

    /**
     * 本クラスで処理しない命令を実行します。<br>
     * @param cmd 実行する命令コード
     * @return このフレームの実行を終える場合はtrue、続ける場合はfalse
     * @wiki.method スクリプト命令の実行 (サブクラスでオーバーライド)
     */
    public abstract boolean handleExtendedOpcode(int cmd);

    /**
     * 文字列引数を2つ読み取り、{@link #onCommand(String, String)}に渡します。<br>
     * @return 常にtrue
     * @wiki.method スクリプト命令の読み込みと実行
     */
    public boolean readAndDispatch() {
        // Each argument is a length-prefixed UTF-8 string read by readString, so an empty argument
        // becomes null; returning true makes opcode 22 end the frame.
        strings[0] = readString();
        strings[1] = readString();
        onCommand(strings[0], strings[1]);
        return true;
    }
    /**
     * 2つの文字列引数を持つ命令の処理 (サブクラスで実装)<br>
     * @param param1 第1引数
     * @param param2 第2引数
     * @wiki.method 第1引数および第2引数を持つ命令の処理
     */
    public abstract void onCommand(String param1, String param2);

    // ================================================================
    //  Bytecode readers
    // ================================================================

    /**
     * スクリプトから指定バイト数の数値をビッグエンディアンで読み取ります。<br>
     * @param byteCount 読み取るバイト数
     * @return 読み取った数値
     * @wiki.method 指定バイト数の整数を読み取り
     */
    public final int readUnsigned(int byteCount) {
        // Bytes are combined big-endian from the active slot's code at its current position: 0x01
        // 0x2C with byteCount 2 gives 300. With byteCount 4 the shifts wrap, so 0xFFFFFFFF yields
        // -1; callers cast 2-byte values to short when they need a sign.
        int result = 0;
        for (int i = 0; i < byteCount; i++) {
            result = (result << 8) | (slotCode[activeSlot][slotPositions[activeSlot] + i] & 0xFF);
        }
        slotPositions[activeSlot] += byteCount;
        return result;
    }

    /**
     * スクリプトから2バイトの長さとUTF-8の文字列を読み取ります。<br>
     * @return 読み取った文字列。長さが0以下の場合はnull
     * @wiki.method 文字列の読み取り
     */
    public final String readString() {
        // A zero length returns null with the position left just after the 2-byte length field.
        int byteCount = readUnsigned(2);
        if (byteCount == 0 || byteCount < 0) {
            return null;
        }
        // If decoding throws, the placeholder "-" is returned, and the position still skips
        // byteCount bytes.
        String result = "-";
        try {
            result = new String(
                    slotCode[activeSlot],
                    slotPositions[activeSlot],
                    byteCount,
                    "UTF8");
        } catch (UnsupportedEncodingException e) {
        }
        slotPositions[activeSlot] += byteCount;
        return result;
    }

    // ================================================================
    //  Script loading — cached file reads, bytecode table parsing
    // ================================================================

    /**
     * スクリプトファイル内の指定エントリを空いているスロットに読み込みます。<br>
     * コマンド6/7/8から呼ばれます。
     *
     * @param fileName スクリプトファイル名
     * @param entryName ファイル内のエントリ名
     * @return 読み込んだスロット番号。空きがなければslotCount、失敗時は-1
     */
    public final int loadSlot(String fileName, String entryName) {
        // Only indexes 1 and 2 are ever written (entry offset and entry length); fileRef[0] stays
        // 0.
        int[] fileRef = new int[5];
        int slot = 0;
        try {
            // Only the first unloaded slot is tried, and it either returns that slot or -1; when
            // every slot is loaded the loop ends and slotCount is returned.
            for (; slot < slotCount; slot++) {
                if (slotLoaded[slot]) {
                    continue;
                }

                // If the cache has no free entry, findCacheSlot gives -1 and the array access
                // throws, which the catch below turns into -1.
                int cacheIdx = findCacheSlot(fileName, slot, true);
                byte[] buf = cachedData[cacheIdx];
                slotNames[slot] = fileName;
                slotKeys[slot] = entryName;

                // The first byte holds the entry count; casting it to byte makes values of 128 or
                // more negative, and then no names are scanned and the load fails.
                byte itemCount = (byte) TouchManager.readInt(buf, 0, 1);
                int pos = 1;
                int itemIndex = -1;
                for (int i = 0; i < itemCount; i++) {
                    pos = readLine(buf, pos);
                    // No break: every name is consumed so pos ends after the whole name list, and
                    // the last matching name wins. If nothing matches the load fails.
                    if (entryName.equals(decodedName)) {
                        itemIndex = i;
                    }
                }
                if (itemIndex < 0) {
                    return -1;
                }
                // After the newline-terminated name list comes one 8-byte record per entry,
                // holding a 4-byte offset and a 4-byte length; this skips to the matching record.
                pos += itemIndex * 8;
                fileRef[1] = TouchManager.readInt(buf, pos, 4);
                pos += 4;
                fileRef[2] = TouchManager.readInt(buf, pos, 4);
                pos += 4;
                // With fileRef[0] at 0 and pos now at end-of-names + itemIndex*8 + 8, this reduces
                // to end-of-names + offset - 1; for example, names ending at 40 with offset 25
                // give 64.
                int targetPos = fileRef[0] * 8 - itemIndex * 8 - 8 + pos
                        + (fileRef[1] - (fileRef[0] * 8 + 1));

                // The entry starts with a 2-byte jump count followed by that many 2-byte code
                // positions, each read as a signed short.
                slotJumpCounts[slot] = (short) TouchManager.readInt(buf, targetPos, 2);
                slotJumpTables[slot] = null;
                slotJumpTables[slot] = new int[slotJumpCounts[slot]];
                targetPos += 2;
                for (int j = 0; j < slotJumpCounts[slot]; j++) {
                    slotJumpTables[slot][j] = (short) TouchManager.readInt(buf, targetPos, 2);
                    targetPos += 2;
                }
                slotCode[slot] = null;
                // The code length is the entry length minus the jump table's 2 + 2*count bytes: a
                // length of 100 with 3 jumps leaves 92 bytes of code.
                slotCode[slot] = new byte[fileRef[2] - (slotJumpCounts[slot] * 2 + 2)];
                System.arraycopy(buf, targetPos, slotCode[slot], 0, fileRef[2] - (slotJumpCounts[slot] * 2 + 2));
                // Position and call depth start fresh, but the slot's opcode 9 counter is not
                // cleared here.
                slotPositions[slot] = 0;
                slotLoaded[slot] = true;
                stackDepths[slot] = 0;
                return slot;
            }
            return slot;
        } catch (Exception e) {
            return -1;
        }
    }

    // ================================================================
    //  Script bytecode reader helpers
    // ================================================================

    /**
     * キャッシュからファイルを探し、loadがtrueならなければ読み込んで登録します。<br>
     * @return キャッシュ番号。見つからない場合は-1
     */
    private int findCacheSlot(String key, int slot, boolean load) {
        // Lookup is a linear match on the file name; a hit returns at once, before any usage bit
        // is set.
        int index;
        for (index = 0; index < 62; index++) {
            if (cachedKeys[index] != null && cachedKeys[index].equals(key)) {
                return index;
            }
        }
        if (!load) {
            return -1;
        }
        // On a miss the file is read through the host and stored in the first empty entry, setting
        // the caller's slot bit; a null or empty name is not stored and gives -1.
        byte[] buf = hostSystem.loadFile(key);
        index = -1;
        if (key != null && !key.equals("")) {
            for (int i = 0; i < 62; i++) {
                if (cachedKeys[i] == null || cachedKeys[i].equals("")) {
                    cachedKeys[i] = key;
                    cachedData[i] = buf;
                    cacheUsage[i] |= 1 << slot;
                    return i;
                }
            }
        }
        return index;
    }

    /** cmd 6/7/8 共通の条件付きロードヘルパー。 */
    private int loadWhenEnabled(String fileName, String entryName, int flag) {
        // A flag of 0 always loads, a positive flag needs that flag set, and a negative one needs
        // it clear. A null or empty file name reuses the active slot's file, and slotCount (no
        // free slot) is mapped to -1 like a failure.
        if (flag != 0 && !isFlagSet(flag)) {
            return -1;
        }
        String file = (fileName == null || fileName.equals("")) ? slotNames[activeSlot] : fileName;
        int slot = loadSlot(file, entryName);
        return slot < slotCount ? slot : -1;
    }

    /** 改行までの1行をdecodedNameに読み取り、次の行の位置を返します。 */
    private int readLine(byte[] buf, int start) {
        // Scans byte by byte for '\n'; the bytes before it become decodedName, and the returned
        // position is just past it.
        int pos = start;
        for (;;) {
            int next = pos + 1;
            try {
                if (Math.abs(buf[pos] & 0xFF) != '\n') {
                    pos = next;
                    continue;
                }
                decodedName = new String(buf, start, next - start - 1, "UTF8");
            } catch (Exception e) {
            }
            return next;
        }
    }

    /**
     * Unloads the slot and clears its bit in the cache entry for its file name, freeing that entry
     * when no slot bit remains.
     */
    private void resetSlot(int slot) {
        slotJumpCounts[slot] = 0;
        slotJumpTables[slot] = null;
        slotCode[slot] = null;
        slotLoaded[slot] = false;

        int cacheIdx = findCacheSlot(slotNames[slot], slot, false);
        if (cacheIdx < 0) {
            return;
        }
        cacheUsage[cacheIdx] &= ~(1 << slot);
        if (cacheUsage[cacheIdx] == 0) {
            cachedKeys[cacheIdx] = null;
            cachedData[cacheIdx] = null;
            cacheUsage[cacheIdx] = 0;
        }
    }

    /** 0なら常にtrue、正ならフラグが立っているか、負ならその番号のフラグが立っていないかを返します。 */
    private boolean isFlagSet(int idx) {
        if (idx == 0) {
            return true;
        }
        if (idx > 0) {
            // Flag n lives in word n/32 at bit n&31: flag 37 is bit 5 of flagBits[1]; -37 asks for
            // that same bit to be clear.
            return (flagBits[idx / 32] & (1 << (idx & 31))) != 0;
        }
        idx *= -1;
        return (flagBits[idx / 32] & (1 << (idx & 31))) == 0;
    }

    // ================================================================
    //  Main script execution
    // ================================================================

    /**
     * 指定スロットのスクリプト命令を、このフレームの実行を終える命令まで実行します。<br>
     * @return スロットがロードされていない場合はfalse、それ以外はtrue
     */
    public final boolean runSlot(int slot) {
        // Each case either continues to the next opcode in this call or returns true to end the
        // frame; the slot's position is kept, so the next call resumes from it.
        if (!slotLoaded[slot]) {
            return false;
        }

        activeSlot = slot;
        for (;;) {
            int cmd = readUnsigned(2);
            switch (cmd) {
            case 0:
                return true;
            // Opcode 1 ends the slot. Setting pendingTarget to -1 tells a slot waiting in opcode 8
            // that its target has finished.
            case 1:
                if (activeSlot == pendingTarget) {
                    pendingTarget = -1;
                }
                resetSlot(activeSlot);
                return true;

            // Opcode 2 jumps to jump-table entry operands[0] when the flag test passes; flag 0
            // always jumps.
            case 2:
                operands[0] = readUnsigned(1);
                operands[1] = (short) readUnsigned(2);
                if (isFlagSet(operands[1])) {
                    slotPositions[activeSlot] =
                            slotJumpTables[activeSlot][operands[0]];
                }
                continue;

            // Opcode 3 is a call: the saved position is just past its operands, and the stack
            // holds 16 return positions per slot.
            case 3:
                operands[0] = readUnsigned(1);
                operands[1] = (short) readUnsigned(2);
                if (operands[1] == 0 || isFlagSet(operands[1])) {
                    callStacks[activeSlot][stackDepths[activeSlot]] =
                            slotPositions[activeSlot];
                    stackDepths[activeSlot]++;
                    slotPositions[activeSlot] = slotJumpTables[activeSlot][operands[0]];
                }
                continue;

            // Opcode 4 returns; with an empty stack it restarts the slot at position 0.
            case 4:
                if (stackDepths[activeSlot] <= 0) {
                    slotPositions[activeSlot] = 0;
                } else {
                    stackDepths[activeSlot]--;
                    slotPositions[activeSlot] = callStacks[activeSlot][stackDepths[activeSlot]];
                }
                continue;

            // Opcode 5 reads a byte table and jumps through the entry chosen by scratchIndex,
            // which this class sets only to 0; the byte is masked so values up to 255 index the
            // jump table.
            case 5:
                int tableSize = readUnsigned(2);
                scratch = new byte[tableSize];
                for (int i = 0; i < tableSize; i++) {
                    scratch[i] = (byte) readUnsigned(1);
                }
                slotPositions[activeSlot] = slotJumpTables[activeSlot][scratch[scratchIndex] & 0xFF];
                scratch = null;
                continue;

            // Opcode 6 starts another slot and keeps running; the loaded slot number is discarded.
            case 6:
                strings[0] = readString();
                strings[1] = readString();
                operands[0] = (short) readUnsigned(2);
                loadWhenEnabled(strings[0], strings[1], operands[0]);
                continue;

            // Opcode 7 hands control to a new slot: if something was waiting on this slot, it now
            // waits on the loaded one, and then this slot is unloaded.
            case 7:
                strings[0] = readString();
                strings[1] = readString();
                operands[0] = (short) readUnsigned(2);
                int loadedSlot = loadWhenEnabled(strings[0], strings[1], operands[0]);
                if (pendingTarget == activeSlot) {
                    pendingTarget = loadedSlot;
                }
                resetSlot(activeSlot);
                return true;

            // pendingTarget is one field shared by all slots: -2 means idle, a value of 0 or more
            // is the slot being waited on, and -1 means that slot finished.
            case 8:
                // Loads a slot, then waits each frame until that slot has finished
                boolean keepRunning = true;
                if (pendingTarget >= 0) {
                    // While the target still runs, stepping back over the 2-byte opcode makes
                    // opcode 8 run again next frame.
                    slotPositions[activeSlot] -= 2;
                    keepRunning = false;
                } else if (pendingTarget == -1) {
                    // The target finished, so the operands are skipped, the shared state returns
                    // to -2, and the script continues.
                    readString();
                    readString();
                    readUnsigned(2);
                    pendingTarget = -2;
                } else {
                    int operandPos = slotPositions[activeSlot];
                    strings[0] = readString();
                    strings[1] = readString();
                    operands[0] = (short) readUnsigned(2);
                    // After loading, the position goes back to the opcode and the loop re-runs
                    // opcode 8 at once: a loaded slot makes it wait and end the frame, while a
                    // failed load (-1) makes it skip on.
                    pendingTarget = loadWhenEnabled(strings[0], strings[1], operands[0]);
                    slotPositions[activeSlot] = operandPos;
                    slotPositions[activeSlot] -= 2;
                }
                if (keepRunning) {
                    continue;
                }
                return true;

            // With n = 3: frame 1 stores 3 and rewinds, and frames 2 and 3 count down to 2 and 1
            // and rewind. Frame 4 reaches 0, skips the operand and ends the frame, so the next
            // opcode runs in frame 5. A count of 0 acts as 1.
            case 9:
                // Waits for the given number of frames by re-running this command
                if (repeatCounters[activeSlot] > 0) {
                    repeatCounters[activeSlot]--;
                    if (repeatCounters[activeSlot] <= 0) {
                        slotPositions[activeSlot] += 2;
                        return true;
                    }
                } else {
                    repeatCounters[activeSlot] = Math.max(readUnsigned(2), 1);
                    // Together with the step back below this returns to the opcode: after the
                    // operand read, the position is 4 bytes past it.
                    slotPositions[activeSlot] -= 2;
                }
                slotPositions[activeSlot] -= 2;
                return true;

            // Opcodes 10 and 11 set or clear a flag, using the same word/bit layout as isFlagSet.
            case 10:
                operands[0] = (short) readUnsigned(2);
                flagBits[operands[0] / 32] |= 1 << (operands[0] & 31);
                continue;

            case 11:
                operands[0] = (short) readUnsigned(2);
                flagBits[operands[0] / 32] &= ~(1 << (operands[0] & 31));
                continue;

            case 12:
                operands[0] = readUnsigned(2);
                primaryRegs[operands[0]] = readUnsigned(4);
                continue;

            case 13:
                operands[0] = readUnsigned(2);
                secondaryRegs[operands[0]] = readUnsigned(4);
                continue;

            // All operands are read before the inclusive range test, so the position is past them
            // whether or not the jump is taken.
            case 14:
                operands[0] = readUnsigned(2);
                operands[1] = readUnsigned(4);
                operands[2] = readUnsigned(4);
                int jumpIndex = readUnsigned(1);
                if (primaryRegs[operands[0]] >= operands[1]
                        && primaryRegs[operands[0]] <= operands[2]) {
                    slotPositions[activeSlot] = slotJumpTables[activeSlot][jumpIndex];
                    continue;
                }
                continue;

            case 15:
                operands[0] = readUnsigned(2);
                operands[1] = readUnsigned(4);
                operands[2] = readUnsigned(4);
                int jumpIndex2 = readUnsigned(1);
                if (secondaryRegs[operands[0]] >= operands[1]
                        && secondaryRegs[operands[0]] <= operands[2]) {
                    slotPositions[activeSlot] = slotJumpTables[activeSlot][jumpIndex2];
                } else {
                    continue;
                }
                continue;

            case 16:
                operands[0] = readUnsigned(2);
                // The destination index is read before the source index, matching the operand
                // order in the code.
                primaryRegs[operands[0]] = secondaryRegs[readUnsigned(2)];
                continue;

            case 17:
                operands[0] = readUnsigned(2);
                secondaryRegs[operands[0]] = primaryRegs[readUnsigned(2)];
                continue;

            case 18:
                operands[0] = readUnsigned(2);
                primaryRegs[operands[0]] = primaryRegs[readUnsigned(2)];
                continue;

            case 19:
                operands[0] = readUnsigned(2);
                secondaryRegs[operands[0]] = secondaryRegs[readUnsigned(2)];
                continue;

            // Opcode 20 adds, then clamps between the minimum and maximum: register 5 plus 10 with
            // bounds 0 and 12 becomes 12. Because readUnsigned(4) wraps, an operand such as
            // 0xFFFFFFFF adds -1.
            case 20:
                operands[0] = readUnsigned(2);
                primaryRegs[operands[0]] += readUnsigned(4);
                operands[1] = readUnsigned(4);
                operands[2] = readUnsigned(4);
                if (primaryRegs[operands[0]] < operands[1]) {
                    primaryRegs[operands[0]] = operands[1];
                }
                if (primaryRegs[operands[0]] > operands[2]) {
                    primaryRegs[operands[0]] = operands[2];
                }
                continue;

            case 21:
                operands[0] = readUnsigned(2);
                secondaryRegs[operands[0]] += readUnsigned(4);
                operands[1] = readUnsigned(4);
                operands[2] = readUnsigned(4);
                if (secondaryRegs[operands[0]] < operands[1]) {
                    secondaryRegs[operands[0]] = operands[1];
                }
                if (secondaryRegs[operands[0]] > operands[2]) {
                    secondaryRegs[operands[0]] = operands[2];
                }
                continue;

            // readAndDispatch returns true in this class, so opcode 22 ends the frame unless a
            // subclass override returns false.
            case 22:
                if (readAndDispatch()) {
                    return true;
                }
                continue;

            // Opcode 23 defines a page object. The operand order is index, class, flag byte (1
            // means true), x, y and cell width as 2-byte values, rows, columns and item count.
            // Cell height, gaps and layoutMode come from the per-class defaults.
            case 23:
                objectIndex = readUnsigned(1) ;
                objectClass = readUnsigned(1) ;
                objectFlag = readUnsigned(1) == 1;
                objectX = readUnsigned(2);
                objectY = readUnsigned(2);
                objectWidth = readUnsigned(2);
                objectRows = readUnsigned(1) ;
                objectColumns = readUnsigned(1) ;
                objectArgCount = readUnsigned(1) ;
                objects[objectIndex].allocate(objectArgCount, 1);
                objects[objectIndex].lastOffset = objectClass;
                objects[objectIndex].setOrigin(objectX, objectY);
                objects[objectIndex].setCellSize(objectWidth,
                        defaultCellHeights[objectClass]);
                objects[objectIndex].setGrid(objectRows, objectColumns);
                objects[objectIndex].setGap(defaultMarginX[objectClass],
                        defaultMarginY[objectClass]);
                objects[objectIndex].layoutMode = defaultLayoutModes[objectClass];
                objects[objectIndex].dirty = objectFlag;
                for (int arg = 0; arg < objectArgCount; arg++) {
                    objects[objectIndex].addItem(readString());
                }
                // Next come the number of hit areas and one label string each; hit rectangles and
                // active states are allocated here but not filled, and hitIndex[a] starts as a.
                operands[0] = readUnsigned(1);
                PageScroller obj = objects[objectIndex];
                obj.hitCount = operands[0];
                obj.labels = new String[obj.hitCount];
                obj.hitRects = new int[obj.hitCount][4];
                obj.hitActive = new boolean[obj.hitCount];
                obj.hitIndex = new int[obj.hitCount];
                for (int a = 0; a < operands[0]; a++) {
                    objects[objectIndex].labels[a] = readString();
                    objects[objectIndex].hitIndex[a] = a;
                }
                continue;

            // Opcode 24 attaches the object, records it as active and ends the frame.
            case 24:
                tempArgs[0] = readUnsigned(1);
                activeObject = tempArgs[0];
                objects[activeObject].attach();
                return true;

            // Opcode 25 detaches the object, clears activeObject only if it matches, and ends the
            // frame.
            case 25:
                tempArgs[0] = readUnsigned(1);
                objects[tempArgs[0]].detach();
                if (activeObject == tempArgs[0]) {
                    activeObject = -1;
                }
                return true;

            default:
                // When the subclass returns false, control goes back to the loop and the next
                // opcode runs in the same frame.
                if (handleExtendedOpcode(cmd)) {
                    return true;
                }
            }
        }
    }
}
