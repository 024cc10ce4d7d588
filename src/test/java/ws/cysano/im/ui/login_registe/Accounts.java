package ws.cysano.im.ui.login_registe;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import app.core2.AppSession;
import app.db2.DatabaseManager;
import crypto.CryptoUtil;

/** Sets up local accounts through the app's own set-up screens, as a registered user does. */
public final class Accounts {

    /** The first account, as SetupPasswordActivity saves it after registration (without the server login); returns its record id. */
    public static int setUpMain(String password) {
        freshApp();
        SetupPasswordActivity setup = Robolectric.buildActivity(SetupPasswordActivity.class).get();
        setup.appSession = AppSession.from(setup);
        setup.accountInfo = setup.appSession.getMyProfileForLogin(true);
        setup.accountInfo.userId = 100001;
        setup.passwordType = "mix";
        new CryptoUtil().generateMyKeyPair(1024, setup);
        if (!setup.saveFirstUser(password, password)) {
            throw new AssertionError("saveFirstUser failed");
        }
        int id = AppSession.getInstance().getCurrentUserId();
        setup.createDefaultAlbums(id);
        setup.createUserDirs(id);
        setup.createTempDirs(id);
        return id;
    }

    /**
     * Robolectric makes a new Application for each test but keeps the classes' static state: the
     * session and the database helper would still hold the previous test's app and database.
     */
    public static void freshApp() {
        try {
            Field session = AppSession.class.getDeclaredField("instance");
            session.setAccessible(true);
            session.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        DatabaseManager.instance = DatabaseManager.helper = DatabaseManager.dbHelper = DatabaseManager.databaseHelper = null;
        AppSession.getOrCreateInstance(RuntimeEnvironment.getApplication());
    }
}
