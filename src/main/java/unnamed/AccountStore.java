package unnamed;

/**
 * Keeps the quick-login account in the settings store "mmo3_gc", in the layout that
 * GameState.loadSettings reads back: the account and password fields, and one row of the
 * three-column string table per account, F = account (the lookup key of lookupString),
 * G = server address, H = server name.
 */
public final class AccountStore {

    private AccountStore() {
    }

    /**
     * Remembers the account, its password and the server it logged in to, then writes the
     * settings record. An existing row of the same account is replaced, otherwise one is added.
     */
    public static void save(String account, String password, int serverIndex, String serverName) {
        if (account == null) {
            return;
        }
        GameState.savedAccount = account;
        GameState.savedPassword = password == null ? "" : password;
        String address = serverIndex >= 0 && serverIndex < GameState.serverUrls.length
                ? GameState.serverUrls[serverIndex] : GameState.serverUrl;
        String name = serverName == null ? "" : serverName;
        // loadSettings creates the three columns together, with one length.
        int count = GameState.stringsF == null ? 0 : GameState.stringsF.length;
        int row = 0;
        while (row < count && !account.equals(GameState.stringsF[row])) {
            row++;
        }
        if (row == count) {
            String[] f = new String[count + 1];
            String[] g = new String[count + 1];
            String[] h = new String[count + 1];
            if (count > 0) {
                System.arraycopy(GameState.stringsF, 0, f, 0, count);
                System.arraycopy(GameState.stringsG, 0, g, 0, count);
                System.arraycopy(GameState.stringsH, 0, h, 0, count);
            }
            GameState.stringsF = f;
            GameState.stringsG = g;
            GameState.stringsH = h;
        }
        GameState.stringsF[row] = account;
        GameState.stringsG[row] = address;
        GameState.stringsH[row] = name;
        GameState.saveSettings();
    }
}
