package jp.ralrerio;

public class ApplicationConfig {

    /**
     * The start game chosen on the launcher; by default the title the inquiry links carry.
     */
    public static String mStartGame = "SquareEnixFFX";
}
