/*
 * Keeps the game server's host in one mutable static field and maps fixed names to server paths,
 * filled once in a static block when the class loads. Full URLs come from plain concatenation of
 * the current host and a path, so setHost changes every URL built after it. The static fields
 * initialise in textual order, so requestPath is filled before tapDisableURLpaths reads from it.
 */
package jp.co.lorneto.eof;

import java.util.HashMap;

/**
 * The game server: its host, one setting (the system property eof.host, or the player's pick in
 * SelectHostDialog), and the paths of its pages and APIs.
 */
public class AppConsts {
    /**
     * Read once when the class loads; with no eof.host property set, the fixed default is used.
     */
    private static String host = System.getProperty("eof.host", "https://game.example");

    /**
     * Public and mutable, and the same instance that every screen's requestPath field points to;
     * keys starting with view name pages, those starting with api name API calls.
     */
    public static final HashMap<String, String> requestPath = new HashMap<String, String>();
    static {
        String[][] paths = {
            {"viewRegisted", "/regist/complete"},
            {"viewSetCookie", "/cookie"},
            {"viewSessionExpired", "/session/expired"},
            {"viewMigrationIssued", "/migration/issued"},
            {"viewRegisterNew", "/regist/new"},
            {"viewTopPage", "/top"},
            {"viewMyPage", "/mypage"},
            {"viewMigration", "/migration"},
            {"viewMigrationGoogleRestore", "/migration/google/restore"},
            {"viewMigrationGoogleRegister", "/migration/google/register"},
            {"viewTerms", "/terms"},
            {"viewTopTutorial", "/tutorial/top"},
            {"viewStartTutorial", "/tutorial/start"},
            {"viewCheckNewTerms", "/terms/check"},
            {"viewQuest", "/quest"},
            {"viewUpgrade", "/upgrade"},
            {"viewGacha", "/gacha"},
            {"viewShop", "/shop"},
            {"viewItem", "/item"},
            {"viewMedal", "/medal"},
            {"viewRing", "/ring"},
            {"viewRankup", "/rankup"},
            {"viewBattle", "/battle"},
            {"viewDeck", "/deck"},
            {"viewCard", "/card"},
            {"viewBazaar", "/bazaar"},
            {"viewWishlist", "/wishlist"},
            {"viewTreasure", "/treasure"},
            {"viewFriend", "/friend"},
            {"viewPresent", "/present"},
            {"viewBook", "/book"},
            {"viewAchievement", "/achievement"},
            {"viewHelp", "/help"},
            {"viewSettings", "/settings"},
            {"viewSpecialCmt", "/special_cmt"},
            {"viewTemOfCoin", "/help/coin_terms"},
            {"viewHelpCoin", "/help/coin"},
            {"viewCommunity", "/community"},
            {"viewFriendCheerList", "/friend/cheer"},
            {"viewGuild", "/guild"},
            {"viewPurchase", "/purchase"},
            {"apiCheckUnique", "/api/check_unique"},
            {"apiActivate", "/api/activate"},
            {"apiLogin", "/api/login"},
            {"apiMigrated", "/api/migrated"},
            // Pages before the game proper: the bottom menu offers only reload there.
            {"gameMenuMode_Reload", "^/(terms|regist|tutorial|migration|cookie|session)(/|$)"},
        };
        // A key repeated in paths would keep its later path, since put overwrites the earlier one.
        for (String[] path : paths) {
            requestPath.put(path[0], path[1]);
        }
    }

    /** Pages that pass between screens: taps are blocked while they load. */
    public static final String[] tapDisableURLpaths = {
        requestPath.get("viewSetCookie"),
        requestPath.get("viewRegisted"),
        requestPath.get("viewSessionExpired"),
        requestPath.get("viewMigrationIssued"),
    };

    /** The game host with its scheme, e.g. https://game.example. */
    public static String getHost() {
        return host;
    }

    /**
     * Takes the value as given, with no check; it must carry the scheme and no trailing slash for
     * getFullPath to give a well-formed URL.
     */
    public static void setHost(String gameHost) {
        host = gameHost;
    }

    public static String getFullPath(String path) {
        return host + path;
    }
}
