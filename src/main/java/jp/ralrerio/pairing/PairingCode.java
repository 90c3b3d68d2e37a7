/*
 * Checks an eight-digit pairing code, turns part of it into a server choice, asks that server
 * whether the code is valid, and remembers the server and returned access token for a later
 * connection. decodePairing verifies the two trailing checksum digits, unscrambles the other six
 * with a lookup table and reads two of them as a selector. It maps the selector through
 * SERVER_NO_TABLE to a SERVER_PATH entry, then blocks while polling. The poll ends when
 * setPairingCode or errordisp sets the static flags; GCPairingCodeAPI is handed this object.
 * getAccessUrl relies on the server index and token that setPairingCode saved to
 * SharedStbPreference.
 */
package jp.ralrerio.pairing;

import jp.co.ralretro.base.context.SharedStbPreference;
import jp.ralrerio.util.Log;

public class PairingCode {

    /**
     * Poll count for decodePairing: 300 waits of 100 ms each, about 30 seconds.
     */
    private static final int TIMEOUT_API = 300;
    /**
     * Counted from the right, the code holds 2 checksum digits, then 2 selector digits, then 4
     * random-code digits.
     */
    private static final int TOTAL_DIGITS = 8;
    private static final int DIGITS_IN_RC = 4;
    private static final int DIGITS_IN_USF = 2;
    private static final int DIGITS_IN_CHECKSUM = 2;
    private static final int LOOKUP_NTABLE_SIZE = 100;

    /**
     * Values reported by getErrorCode; 0 means no error was recorded.
     */
    public static final int ERROR_NOTFOUND = -1;
    public static final int ERROR_FORMAT = -100;
    public static final int ERROR_SERVER = -101;

    /**
     * The %s receives the pairing code in decodePairing and the stored access token in
     * getAccessUrl; the result is appended to a SERVER_PATH entry.
     */
    private static final String CHECKPAIRINGCODE_PATH = "/launchportal/virtualGamepad/checkPairingCode.php?pairingCode=%s";
    private static final String VIRTUALGAMEPADCONNECT_PATH = "/launchportal/virtualGamepad/VirtualGamepadConnect.php?accessToken=%s";

    private static String mSecuritytoken;
    private static String mHostname;
    private static int mPort;

    private int[] mUnMutateLookupTable;
    private int mDecipheredRandomCode;
    private int mDecipheredUrlSelectorField;

    private static GCPairingCodeAPI mGCPairingCode;
    /**
     * Static and volatile: the polling loop in decodePairing reads these while setPairingCode or
     * errordisp write them, possibly from another thread. Being static, they are shared by every
     * PairingCode instance.
     */
    private static volatile boolean mSuccess;
    private static volatile boolean mgetRet;
    private static String mErrorStr;
    /**
     * Static, so a reset by the constructor or by decodePairing changes the value seen by all
     * instances.
     */
    private static int errorCode;
    /**
     * Index into SERVER_PATH, set by decodePairing or read back from preferences by getAccessUrl;
     * -1 until then.
     */
    private static int mServerNo = -1;

    private static String mSession_code = "";

    /**
     * Indexed by the position found in SERVER_NO_TABLE, so the order of both tables must stay
     * aligned.
     */
    private static String[] SERVER_PATH = {// サーバーパス
            "http://portal0.example", // 0
            "http://portal1.example", // 1
            "https://portal2.example", // 2
            "https://portal2.example", // 3
            "https://portal4.example", // 4
            "https://portal5.example", // 5
            "https://portal6.example", // 6
            "http://172.20.134.11", // 7
            "https://portal8.example:8443", // 8
            "http://portal9.example", // 9
            "http://192.168.16.249", //10
            "http://192.168.16.243", //11

            "https://portal12.example",// 12
            "https://portal13.example",// 13
            "https://portal14.example",// 14
            "https://portal15.example"// 15
    };

    /**
     * ペアリングコードのURLセレクタ値の一覧。添字が SERVER_PATH の添字に対応する
     */
    private static int[] SERVER_NO_TABLE = {
            1, // 0
            2, // 1
            3, // 2
            4, // 3
            5, // 4
            6, // 5
            7, // 6
            8, // 7
            9, // 8
            10, // 9
            94, // 10
            95, // 11
            96, // 12
            97, // 13
            98, // 14
            99, // 15
            -1 // 16
    };

    /**
     * Each instance builds its own unscrambling table; -1 in the deciphered fields means nothing
     * has been deciphered yet.
     */
    public PairingCode() {
        initLookupTables();

        mDecipheredRandomCode = -1;
        mDecipheredUrlSelectorField = -1;
        errorCode = 0;
    }

    public boolean decodePairing(String pairingCode) {

        long now = System.currentTimeMillis();

        errorCode = 0;

        // Integer.parseInt throws NumberFormatException for input that is not a number, and this
        // method does not catch it.
        int pairingCodeInt = Integer.parseInt(pairingCode);

        // The boolean result is not used; a failed checksum shows up below as a selector still at
        // -1.
        decipherPairingCode(pairingCodeInt, true);

        int serverIndex = -1;
        int tmpUrlSelectorField = getDecipheredUrlSelector();
        // Negative only when the checksum failed, since a deciphered selector is two digits, 0 to
        // 99.
        if (tmpUrlSelectorField < 0) {
            errorCode = ERROR_FORMAT;
            return false;
        }

        // Linear search for the selector. Example: selector 95 is found at index 11, which picks
        // SERVER_PATH[11]; a selector missing from the table, such as 50, gives ERROR_SERVER. The
        // final -1 entry never matches because the selector here is at least 0.
        for (int i = 0, len = SERVER_NO_TABLE.length; i < len; i++) {
            if (SERVER_NO_TABLE[i] == tmpUrlSelectorField) {
                /* find it */
                serverIndex = i;
                break;
            }
        }
        if (serverIndex < 0) {
            errorCode = ERROR_SERVER;
            return false;
        }

        // Recorded before the request so that setPairingCode can save it. mgetRet is cleared so
        // that only a completion of this request ends the poll.
        mServerNo = serverIndex;
        mgetRet = false;
        String param = String.format(CHECKPAIRINGCODE_PATH, pairingCodeInt);
        String strUrl = SERVER_PATH[serverIndex] + param;
        mGCPairingCode = new GCPairingCodeAPI(this);
        mGCPairingCode.setStartData(strUrl);
        mGCPairingCode.start();

        // Waits in 100 ms steps until mgetRet is set or 300 steps pass, blocking the calling
        // thread for up to about 30 seconds. Interrupts are ignored and the wait goes on.
        int count = 0;
        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            if (mgetRet) {
                break;
            }

            if (++count >= TIMEOUT_API) {
                break;
            }
        }

        // Success needs mSuccess, set by setPairingCode, and a return code of 0 from the API; both
        // failure branches report ERROR_NOTFOUND.
        if (mSuccess) {
            int ret = mGCPairingCode.getReturnCode();
            if (ret == 0) {
                return true;
            }
            errorCode = ERROR_NOTFOUND;
            return false;

        } else {
            errorCode = ERROR_NOTFOUND;
            return false;
        }
    }

    /**
     * 取得したアクセストークンを保存する
     *
     * @param obj アクセストークン
     */
    public void setPairingCode(String obj) {
        // Saves the server index chosen in decodePairing together with the token for getAccessUrl.
        // The flags are written last, so once the poll sees mgetRet it also sees the saved state.
        final SharedStbPreference prefs = SharedStbPreference.getInstance();
        prefs.setPairingServer(mServerNo);
        prefs.setPairingAccesstoken(obj);
        mSuccess = true;
        mgetRet = true;
    }

    /**
     * エラー内容を記録する
     *
     * @param errorStr エラー内容
     */
    public void errordisp(String errorStr) {
        // Marks the request finished with failure; decodePairing then returns false with
        // ERROR_NOTFOUND.
        mErrorStr = errorStr;
        Log.d(errorStr);
        mSuccess = false;
        mgetRet = true;
    }

    /**
     * 接続用URL取得
     *
     * @return 　URL
     */
    public String getAccessUrl() {

        // Uses the stored values rather than this instance's state, so it works from a new
        // instance, but only after setPairingCode has stored a server index; that index goes
        // straight into SERVER_PATH.
        final SharedStbPreference prefs = SharedStbPreference.getInstance();
        mServerNo = prefs.getPairingServer();
        mSession_code = prefs.getPairingAccesstoken();

        String param = String.format(VIRTUALGAMEPADCONNECT_PATH, mSession_code);
        String strUrl = SERVER_PATH[mServerNo] + param;
        return strUrl;
    }

    /**
     * Splits the code into decimal digits, lowest first, and fills the random-code and selector
     * fields. With preValidated true the six non-checksum digits are unscrambled first; with false
     * they are read as they stand. Returns false, with both fields left at -1, when the checksum
     * fails.
     */
    public boolean decipherPairingCode(int pairingCode, boolean preValidated) {
        int code = pairingCode;
        int digits[] = new int[TOTAL_DIGITS];
        int i;
        int j;

        mDecipheredRandomCode = -1;
        mDecipheredUrlSelectorField = -1;

        // When the checksum fails, both deciphered fields stay at -1, which decodePairing reports
        // as ERROR_FORMAT.
        if (!verifyChecksum(code)) {
            return false;
        }

        // put the code number into an int array of digits
        for (i = 0; i < TOTAL_DIGITS; i++) {
            // Each pass takes off the lowest digit: 12345676 becomes [6,7,6,5,4,3,2,1].
            int tmpCode = code / 10;
            digits[i] = code - (tmpCode * 10);
            code = tmpCode;
        }

        if (preValidated) {
            // Unscrambles indexes 2 to 7 and leaves the checksum digits at 0 and 1 untouched.
            digits = unMutatePairingCode(digits, DIGITS_IN_CHECKSUM, DIGITS_IN_RC + DIGITS_IN_USF);
        }

        // get the randomcode digits
        code = 0;
        // Reads index 7 down to index 4, the four highest positions; without unscrambling,
        // 12345676 gives 1234.
        for (j = 0; j < DIGITS_IN_RC; j++) {
            i = TOTAL_DIGITS - j - 1;
            code = (code * 10) + digits[i];
        }
        mDecipheredRandomCode = code;

        // get the Url Selector Field digits
        code = 0;
        // Reads index 3 then index 2, the thousands and hundreds positions; without unscrambling,
        // 12345676 gives 56.
        for (j = 0; j < DIGITS_IN_USF; j++) {
            i = DIGITS_IN_CHECKSUM + DIGITS_IN_USF - j - 1;
            code = (code * 10) + digits[i];
        }
        mDecipheredUrlSelectorField = code;

        return true;
    }

    /**
     * @return -1 to indicate code field has not been deciphered
     */
    public int getDecipheredCode() {
        return mDecipheredRandomCode;
    }

    /**
     * @return -1 to indicate Url Selector Field has not been deciphered
     */
    public int getDecipheredUrlSelector() {
        return mDecipheredUrlSelectorField;
    }

    /**
     * Puts i at index (154 - i) mod 100; for example 0 lands at index 54 and 54 at index 0. As i
     * runs from 0 to 99 the indexes cover 0 to 99 once each, so every slot is filled.
     */
    private void initLookupTables() {
        int i;

        mUnMutateLookupTable = new int[LOOKUP_NTABLE_SIZE];
        for (i = 0; i < LOOKUP_NTABLE_SIZE; i++) {
            int unMutateIndex;
            int calcValue = LOOKUP_NTABLE_SIZE - i - 1 + 55;

            if (calcValue > (LOOKUP_NTABLE_SIZE - 1)) {
                unMutateIndex = calcValue - LOOKUP_NTABLE_SIZE;
            } else {
                unMutateIndex = calcValue;
            }
            mUnMutateLookupTable[unMutateIndex] = i;
        }
    }

    /*
     * Reverses the digit mutation applied to the numUrlLocators digits that
     * start at index numRandCodes, by repeatedly mapping each neighbouring
     * digit pair through the unmutate lookup table.
     */
    private int[] unMutatePairingCode(int[] pairingCodeNum, int numRandCodes, int numUrlLocators) {
        int numRepetitions = 23;
        // Each of the 23 passes walks the range from its top index down to its bottom index.
        for (int repetition = 0; repetition < numRepetitions; repetition++) {
            int lowerEnd = numRandCodes + numUrlLocators;
            for (int i = lowerEnd - 1; i >= numRandCodes; i--) {
                // With numRandCodes 2 and numUrlLocators 6, i runs from 7 down to 2 and j is i +
                // 1, except that i = 7 pairs with index 2, so the pairs wrap around.
                int j = (i + 1 >= lowerEnd) ? numRandCodes : i + 1;
                int num1 = pairingCodeNum[i];
                int num2 = pairingCodeNum[j];

                // The digit at i is the ones and the digit at j the tens of a value from 0 to 99,
                // which always fits the table. Example: digits 3 and 4 give 43, table[43] is 11,
                // so both positions become 1.
                int mutatedSum = num1 + (num2 * 10);
                int unMutateVal = mUnMutateLookupTable[mutatedSum];
                int unMutateOnes = unMutateVal - ((unMutateVal / 10) * 10);
                int unMutateTens = unMutateVal / 10;

                pairingCodeNum[i] = unMutateOnes;
                pairingCodeNum[j] = unMutateTens;
            }
        }
        // The input array is changed in place and also returned.
        return pairingCodeNum;
    }

    private boolean verifyChecksum(int pairingCode) {
        int hundreds = pairingCode / 100;
        // Compares the last two digits with 98 minus the code with those digits zeroed, taken mod
        // 97. Example: for 12345676, 12345600 mod 97 is 22 and 98 - 22 is 76, which matches. The
        // computed value lies between 2 and 98, so codes ending in 00, 01 or 99 never pass.
        int checksum = 98 - ((hundreds * 100) - (((hundreds * 100) / 97) * 97));
        int serverSideChecksum = pairingCode - (hundreds * 100);

        return (checksum == serverSideChecksum);
    }

    /**
     * A static value: it reflects the last decodePairing call or construction on any instance.
     */
    public int getErrorCode() {
        return errorCode;
    }

}
