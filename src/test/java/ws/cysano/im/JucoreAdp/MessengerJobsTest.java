package ws.cysano.im.JucoreAdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.RSAPublicKeySpec;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.spongycastle.asn1.pkcs.RSAPublicKey;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.util.Base64;

import start.StartTest;

import app.chat.view.ChatMessageSender;
import app.chat3.IncomingMessageHandler;
import app.chat3.MsgIdUtil;
import app.circle.CircleFactory;
import app.circle.InviteMessageSender;
import app.core2.AppSession;
import app.db2.ChatGroupMessageTable;
import app.db2.CircleDao;
import app.db2.CircleMemberDao;
import app.db2.FriendDao;
import app.db2.KexinUserDao;
import app.dialog2.MessageDialog;
import app.invite.InviteFriendResult;
import app.welcome2.WelcomeFragment;
import crypto.CryptoUtil;
import ws.cysano.im.JucoreAdp.BriveTo.IBriveToCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstCallback;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectDownloadCallback;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectUploadCallback;
import ws.cysano.im.JucoreAdp.Message.IMessageCallback;
import ws.cysano.im.JucoreAdp.Session.ISessionCallback;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.login_registe.LauncherActivity;
import ws.cysano.im.ui.login_registe.SetupPasswordActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.login_registe.vault.VaultSetupPasswordActivity;

/**
 * The messenger's jobs from the app's start, against the core's in-process replacement: a new user
 * registers and logs in through the set-up screen; a second client of the same replacement, another
 * user on a device of its own, is befriended.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ws.cysano.im.JucoreAdp") // a sandbox of its own: the app's singletons start afresh
public class MessengerJobsTest {

    /** The other user's device: the core's face with its answers going to a queue. */
    public static final class Peer extends JucoreAdpApi {
        final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
        final KeyPair keys;
        public final long userId;
        /** The number that others know this user by (the app's friend kID). */
        public final long publicUserId;
        /** The name on this user's card. */
        public String name = "Bob";
        /** The groups' chat keys that the app's user sent (type 12), as they went by. */
        final Map<Long, byte[]> groupKeys = new HashMap<>();
        /** The app user's public key (from the invitation) and the chat key that the app user sent. */
        String appKey;
        public byte[] chatKey;
        private final Object callbacks = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IClientInstCallback.class, IMessageCallback.class, IContentObjectUploadCallback.class,
                        IContentObjectDownloadCallback.class, IBriveToCallback.class, ISessionCallback.class}, (proxy, method, args) -> {
                    answers.add(args == null ? new Object[] {method.getName()} : prepend(method.getName(), args));
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });

        public Peer(String phone) throws Exception {
            CreateClientInstance(Files.createTempDirectory("peer").toString(), false, null, null);
            Connect("localhost", 443);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
            RegisterCmd register = new RegisterCmd();
            register.wholephoneNum = phone;
            register.countryCode = 1;
            register.publicKey = publicKey();
            Register(0L, 0, register);
            ActivationCmd activation = new ActivationCmd();
            activation.confirmCode = ((RegisterResponse) await("OnRegisterResponse")[3]).returnedActiveCode;
            Activation(0L, 0, activation);
            ActivationResponse activated = (ActivationResponse) await("OnActivationResponse")[3];
            userId = activated.userID;
            publicUserId = activated.publicUserID;
            Login(0L, 0, new LoginCmd());
            await("OnLoginResponse");
        }

        /** The public key as the app writes its own: PKCS#1, Base64. */
        String publicKey() throws Exception {
            byte[] pkcs1 = SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()).parsePublicKey().getEncoded();
            return Base64.encodeToString(pkcs1, Base64.NO_WRAP);
        }

        private static Object[] prepend(String name, Object[] args) {
            Object[] all = new Object[args.length + 1];
            all[0] = name;
            System.arraycopy(args, 0, all, 1, args.length);
            return all;
        }

        @Override
        protected IClientInstCallback instCallback() {
            return (IClientInstCallback) callbacks;
        }

        @Override
        protected IMessageCallback messageCallback() {
            return (IMessageCallback) callbacks;
        }

        @Override
        protected IContentObjectUploadCallback uploadCallback() {
            return (IContentObjectUploadCallback) callbacks;
        }

        @Override
        protected IContentObjectDownloadCallback downloadCallback() {
            return (IContentObjectDownloadCallback) callbacks;
        }

        /** A content object, as the server holds it. */
        public byte[] download(long objectId) throws InterruptedException {
            CreateDownload(objectId, 0, 0);
            DownloadData(0, (int) (long) (Long) await("OnStartDownload")[3]);
            return (byte[]) await("OnDataDownload")[2];
        }

        /** Puts the bytes on the server as a new content object; its id. */
        public long upload(byte[] data) throws InterruptedException {
            CreateUpload(-1L, 0, data.length);
            long id = (Long) await("OnCreateObject")[2];
            StartUpload();
            await("OnStartUpload");
            UploadData(0, data, data.length);
            await("OnUploadConfirm");
            CloseUpload();
            return id;
        }

        @Override
        protected IBriveToCallback briveToCallback() {
            return (IBriveToCallback) callbacks;
        }

        @Override
        protected ISessionCallback sessionCallback() {
            return (ISessionCallback) callbacks;
        }

        /** The next answer of that name, while the app's main looper runs; others are dropped. */
        public Object[] await(String name) throws InterruptedException {
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                for (Object[] a; (a = answers.poll(20, TimeUnit.MILLISECONDS)) != null;) {
                    IncomingMessage in = a[0].equals("OnMessageIn") ? (IncomingMessage) a[1] : null;
                    if (in != null && in.msg.enumMsgType == 12 && in.msg.msgSubType == 34 && keyMeta(in).optInt(2) != 0) {
                        groupKeys.put(keyMeta(in).optLong(1), unwrap(keyMeta(in)));
                    }
                    if (a[0].equals(name)) {
                        return a;
                    }
                }
            }
            throw new AssertionError("no " + name);
        }

        /** The next message of the type that reaches this user. */
        public IncomingMessage received(int type) throws InterruptedException {
            for (int i = 0; i < 10; i++) {
                IncomingMessage in = (IncomingMessage) await("OnMessageIn")[1];
                if (in.msg.enumMsgType == type) {
                    return in;
                }
            }
            throw new AssertionError("no message of type " + type);
        }

        /** The next text that reaches this user in a group. */
        public IncomingGroupMessage groupText() throws InterruptedException {
            for (int i = 0; i < 10; i++) {
                IncomingGroupMessage in = (IncomingGroupMessage) await("OnGroupMessageIn")[1];
                if (in.msg.enumMsgType == 1) {
                    return in;
                }
            }
            throw new AssertionError("no text in a group");
        }

        /** Agrees to the app user's invitation, as the app's FriendHandler answers one: subtype 66 with this user's card and key. */
        public void acceptInvitation(IncomingMessage invitation) throws Exception {
            InviteFriendResult from = InviteFriendResult.fromJson(new String(invitation.msg.pUTF8_Meta, StandardCharsets.UTF_8).replace("\0", ""));
            UserItem item = new UserItem();
            item.userId = from.getExpireTime();
            Vector<UserItem> users = new Vector<>();
            users.add(item);
            AddToFriendList(0L, 0, users);
            InviteFriendResult card = new InviteFriendResult();
            card.setExpireTime(userId);
            card.setSendTime(publicUserId); // as the app's FriendHandler: its public id, then its user id
            card.setNickname(name);
            card.setProcessed(true);
            card.setShareUrl(publicKey());
            byte[] meta = (card.toJson() + "\0").getBytes(StandardCharsets.UTF_8);
            SendMsgToUser(from.getExpireTime(), 768, AllocMessageID(), 10, 66, 0, null, meta.length, meta);
            appKey = from.getShareUrl();
        }

        /** A text of the app's user: its chat key (type 12, under this user's RSA key), then the text under that key. */
        public String readText() throws Exception {
            chatKey = unwrap(keyMeta(received(12)));
            return readNext();
        }

        /** A key message's meta: its version, whose chat it is, the chat's kind, the key. */
        static JSONArray keyMeta(IncomingMessage in) {
            try {
                return new JSONArray(new String(in.msg.pUTF8_Meta, StandardCharsets.UTF_8).replace("\0", ""));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /** The chat key in a key message's meta, under this user's RSA key. */
        byte[] unwrap(JSONArray keyMeta) {
            try {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                return Base64.decode(rsa.doFinal(Base64.decode(keyMeta.getString(3), Base64.DEFAULT)), Base64.NO_WRAP);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /** A text to the group under the chat key that the app's user sent for it, as the app sends one. */
        public void sendGroupText(long groupId, String text) throws Exception {
            byte[] body = new CryptoUtil().aesEncryptWithKey(text.getBytes(StandardCharsets.UTF_8), groupKeys.get(groupId));
            byte[] meta = (new JSONArray().put("0").put((int) userId).put(String.valueOf(groupId)).put(1).put(1).put(0).put("0").put("2_0_0").put("").put(0) + "\0")
                    .getBytes(StandardCharsets.UTF_8);
            SendMsgToGroup(groupId, 3, 769, AllocMessageID(), 1, 31, body.length, body, meta.length, meta);
        }

        /** The app user's next text, under the chat key already had; the message stays in last. */
        public String readNext() throws Exception {
            last = received(1);
            return new String(new CryptoUtil().aesDecryptWithKey(last.msg.pUTF8_Content, chatKey), StandardCharsets.UTF_8);
        }

        public IncomingMessage last;

        /** Answers as the app's MsgIdUtil sends: the chat key for the app's user under its RSA key, then the text. */
        public void sendText(long to, String text) throws Exception {
            RSAPublicKey pkcs1 = RSAPublicKey.getInstance(Base64.decode(appKey, Base64.NO_WRAP));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(pkcs1.getModulus(), pkcs1.getPublicExponent())));
            String key = Base64.encodeToString(rsa.doFinal(Base64.encodeToString(chatKey, Base64.NO_WRAP).getBytes()), Base64.NO_WRAP);
            byte[] keyMeta = (new JSONArray().put("3_0_2").put(userId).put(0).put(key) + "\0").getBytes(StandardCharsets.UTF_8);
            SendMsgToUser(to, 768, AllocMessageID(), 12, 34, 0, null, keyMeta.length, keyMeta);
            byte[] body = new CryptoUtil().aesEncryptWithKey(text.getBytes(StandardCharsets.UTF_8), chatKey);
            byte[] meta = (new JSONArray().put("0").put((int) userId).put(String.valueOf(to)).put(1).put(1).put(0).put("0").put("2_0_0").put("").put(0) + "\0")
                    .getBytes(StandardCharsets.UTF_8);
            SendMsgToUser(to, 769, AllocMessageID(), 1, 30, body.length, body, meta.length, meta);
        }
    }

    /** The main screen that start opened, to pause and resume it as other screens come over it. */
    public static ActivityController<? extends Activity> mainScreen;

    /** The core's service, as befriend starts it. */
    public static CMCoreService service;

    /** The core's service, started as the app starts it. */
    public static void startService() {
        service = Robolectric.buildService(CMCoreService.class, new Intent()).create().startCommand(0, 1).get();
    }

    /** The app's user with the peer as a friend: the app invites, the peer agrees. */
    public static Peer befriend() throws Exception {
        return agree(invite());
    }

    /** The peer invited by the app, the core's service started; he hasn't answered yet. */
    public static Peer invite() throws Exception {
        startService();
        return invite("14155550122", "Bob");
    }

    /** Another friend, with that phone and name on his card: the app invites, he agrees. */
    public static Peer befriend(String phone, String name) throws Exception {
        return agree(invite(phone, name));
    }

    static Peer invite(String phone, String name) throws Exception {
        Peer peer = new Peer(phone);
        peer.name = name;
        InviteMessageSender.sendInviteWithTag(peer.userId, RuntimeEnvironment.getApplication());
        return peer;
    }

    /** The invited peer agrees; the app lists him as a friend. */
    public static Peer agree(Peer peer) throws Exception {
        peer.acceptInvitation(peer.received(10));
        await(() -> AppSession.getInstance().getFriendList().getByUserId(peer.userId) != null);
        return peer;
    }

    /**
     * From the launcher, as Android starts the app: each started screen is opened in turn up to the
     * welcome pages; the last page's button leads to the vault's password set-up, which is filled in as
     * a user does and leads to the main screen.
     */
    public static MainActivity start(String password) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        ActivityController<? extends Activity> shown = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        Activity screen = shown.get();
        StringBuilder route = new StringBuilder("LauncherActivity");
        while (!(screen instanceof MainActivity)) {
            StartTest.settle(screen);
            if (screen instanceof WelcomeActivity) {
                ((WelcomeActivity) screen).pager.setCurrentItem(WelcomeActivity.PAGE_COUNT - 1, false);
                shadowOf(Looper.getMainLooper()).idle();
                for (Fragment page : ((WelcomeActivity) screen).getSupportFragmentManager().getFragments()) {
                    if (((WelcomeFragment) page).actionButton != null) {
                        ((WelcomeFragment) page).actionButton.performClick();
                    }
                }
            } else if (screen instanceof VaultSetupPasswordActivity) {
                VaultSetupPasswordActivity setup = (VaultSetupPasswordActivity) screen;
                setup.passwordEditText.setText(password);
                setup.confirmEditText.setText(password);
                setup.submitButton.performClick();
                ((MessageDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
            }
            Activity from = screen;
            await(() -> shadowOf(from).peekNextStartedActivity() != null);
            intent = shadowOf(from).getNextStartedActivity();
            if (from.isFinishing()) {
                shown.pause().stop().destroy(); // as Android destroys a finished screen
            }
            shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            screen = shown.get();
            route.append(' ').append(screen.getClass().getSimpleName());
        }
        assertEquals("LauncherActivity WelcomeActivity VaultSetupPasswordActivity MainActivity", route.toString());
        mainScreen = shown;
        return (MainActivity) screen;
    }

    /** Registers the messenger account on the set-up screen, opened as the activation step's skip opens it. */
    public static SetupPasswordActivity register(Activity main, String name, String password) throws InterruptedException {
        StartTest.settle(main);
        Intent intent = new Intent(main, SetupPasswordActivity.class).putExtra("activity", "SetupActivity");
        SetupPasswordActivity screen = Robolectric.buildActivity(SetupPasswordActivity.class, intent).setup().get();
        screen.nameEdit.setText(name);
        screen.passwordEdit.setText(password);
        screen.confirmPasswordEdit.setText(password);
        screen.nextButton.performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return screen;
    }

    /** Runs the main looper until the condition holds, while the core answers on its own thread. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The jobs in one story, as the app's singletons (session, core, databases) outlive
     * Robolectric's reset between the tests of a sandbox: register and log in, befriend the peer,
     * a text each way, a group with the friend.
     */
    @Test
    public void newUserRegistersBefriendsTalksAndMakesAGroup() throws Exception {
        Activity screen = register(start("pass1234"), "Alice", "pass1234");
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        AppSession session = AppSession.getInstance();
        assertTrue(session.getMyProfile().userId > 0);
        assertEquals("Alice", session.getMyProfile().nickName);
        assertEquals(session.getMyProfile().userId, Jucore.getInstance().getClientInstance().GetUserID());
        assertEquals(2, KexinUserDao.countKexinUsers(screen)); // the vault set-up's local user, then the account's

        Peer bob = befriend();
        assertEquals("Bob", session.getFriendList().getByUserId(bob.userId).nickName);
        assertTrue(new CryptoUtil().hasFriendPubKey(bob.userId));
        assertEquals(bob.userId, FriendDao.getFriendByUserId(bob.userId, screen).userId);

        // a text each way, sent as the chat screen sends one
        int me = session.getCurrentUserId();
        ChatGroup chat = IncomingMessageHandler.buildChatGroupObject(screen, bob.userId, 0, me, bob.userId);
        ChatGroupMessage hello = new ChatMessageSender(0, String.valueOf(bob.userId), chat.id, String.valueOf(bob.userId), me, screen)
                .createMessage("hello bob", 0, "hello bob", "", 0, 3, "", 0);
        new MsgIdUtil().sendDirect(hello, bob.userId, bob.userId, 0);
        assertEquals("hello bob", bob.readText());
        bob.sendText(session.getMyProfile().userId, "hello alice");
        await(() -> ChatGroupMessageTable.getMessagesByChatGroupId(screen, chat.id).size() == 2);
        ChatGroupMessage answer = (ChatGroupMessage) ChatGroupMessageTable.getMessagesByChatGroupId(screen, chat.id).get(1);
        assertEquals("hello alice", answer.message);
        assertEquals(0, answer.isSelf);

        // a group with the friend, made as the friend chooser makes one
        long[] group = new long[1];
        new CircleFactory(screen).createGroup(java.util.Collections.singletonList(session.getFriendList().getByUserId(bob.userId)),
                new CircleFactory.CircleCallback() {
                    public void onMemberAdded(long circleId) {
                        group[0] = circleId;
                    }

                    public void onNameSet(String groupName) {
                    }

                    public void onComplete() {
                    }
                });
        await(() -> group[0] != 0);
        assertTrue(CircleDao.existsCircle(group[0], screen));
        assertEquals(bob.userId, CircleMemberDao.findMember(group[0], bob.userId, screen).userId);
    }
}
