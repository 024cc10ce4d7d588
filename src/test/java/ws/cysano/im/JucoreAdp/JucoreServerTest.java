package ws.cysano.im.JucoreAdp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstCallback;
import ws.cysano.im.JucoreAdp.Message.IMessageCallback;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SearchUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;

/**
 * Two users of the server stand-in, each on a device of their own, driven through the core's
 * Java face as the app's instances call it: register and log in, ask and accept a friendship,
 * talk both ways and in a group, back up to the cloud and restore on a new device.
 */
public class JucoreServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A device whose answers, from the server's thread, go to a queue. */
	static final class Device extends JucoreAdpApi {
		private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
		private final List<Object[]> early = new ArrayList<>();
		private final Object callbacks = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IClientInstCallback.class, IMessageCallback.class}, (proxy, method, args) -> {
					Object[] answer = new Object[(args == null ? 0 : args.length) + 1];
					answer[0] = method.getName();
					if (args != null) {
						System.arraycopy(args, 0, answer, 1, args.length);
					}
					answers.add(answer);
					return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
				});

		Device(File dir) {
			assertTrue(CreateClientInstance(dir.getPath(), true, new File(dir, "core.log").getPath(), null));
			assertTrue(Connect("localhost", 443));
			await("OnClientConnected");
		}

		@Override
		protected IClientInstCallback instCallback() {
			return (IClientInstCallback) callbacks;
		}

		@Override
		protected IMessageCallback messageCallback() {
			return (IMessageCallback) callbacks;
		}

		/** The arguments of the next answer of that name; others are kept for later. */
		Object[] await(String name) {
			for (Object[] a : early) {
				if (a[0].equals(name)) {
					early.remove(a);
					return a;
				}
			}
			try {
				for (Object[] a; (a = answers.poll(5, TimeUnit.SECONDS)) != null;) {
					if (a[0].equals(name)) {
						return a;
					}
					early.add(a);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			throw new AssertionError("no " + name);
		}

		long registerAndLogin(String phone) {
			RegisterCmd register = new RegisterCmd();
			register.wholephoneNum = phone;
			register.countryCode = 1;
			assertTrue(Register(1L, 1, register));
			ActivationCmd activation = new ActivationCmd();
			activation.confirmCode = ((RegisterResponse) await("OnRegisterResponse")[3]).returnedActiveCode;
			assertTrue(Activation(2L, 2, activation));
			ActivationResponse activated = (ActivationResponse) await("OnActivationResponse")[3];
			assertEquals(0, activated.errCode);
			assertTrue(Login(3L, 3, new LoginCmd()));
			assertEquals(0, ((LoginResponse) await("OnLoginResponse")[3]).errCode);
			return activated.userID;
		}

		void send(long to, String text) {
			byte[] content = text.getBytes(StandardCharsets.UTF_8);
			assertTrue(SendMsgToUser(to, 0, AllocMessageID(), 1, 0, content.length, content, 0, null));
		}

		String received(long from) {
			IncomingMessage in = (IncomingMessage) await("OnMessageIn")[1];
			assertEquals(from, in.fromUser.userID);
			return new String(in.msg.pUTF8_Content, StandardCharsets.UTF_8);
		}

		void addFriend(long userId) {
			UserItem item = new UserItem();
			item.userId = userId;
			Vector<UserItem> users = new Vector<>();
			users.add(item);
			assertTrue(AddToFriendList(0L, 0, users));
			await("OnAddToFriendListResponse");
		}

		long firstFriend() {
			assertTrue(DownloadFriendList(0L, 0, true));
			DownloadFriendListResponse r = (DownloadFriendListResponse) await("OnDownloadFriendListResponse")[3];
			return r.frends.get(0).userId;
		}

		JSONObject rest() throws Exception {
			return new JSONObject((String) await("OnCommonRestCallResponse")[3]);
		}
	}

	@Test
	public void twoUsersBefriendTalkGroupAndBackUp() throws Exception {
		Device a = new Device(tmp.newFolder("a"));
		Device b = new Device(tmp.newFolder("b"));
		long aId = a.registerAndLogin("14155550111");
		long bId = b.registerAndLogin("14155550122");

		// a finds b by phone number and asks; b accepts by adding a in turn
		assertTrue(a.SearchUser(0L, 0, 2, "14155550122"));
		assertEquals(bId, ((SearchUserResponse) a.await("OnSearchUserResponse")[3]).userList.get(0).userId);
		a.send(bId, "friend request");
		a.addFriend(bId);
		assertEquals("friend request", b.received(aId));
		b.addFriend(aId);
		assertEquals(bId, a.firstFriend());
		assertEquals(aId, b.firstFriend());

		a.send(bId, "hello b");
		assertEquals("hello b", b.received(aId));
		b.send(aId, "hello a");
		assertEquals("hello a", a.received(bId));

		AddGroupCmd group = new AddGroupCmd();
		group.groupName = "both of us";
		group.userToAdd = new Vector<>();
		GroupContact member = new GroupContact();
		member.userID = bId;
		group.userToAdd.add(member);
		assertTrue(a.AddGroup(0L, 0, group));
		long groupId = ((AddGroupResponse) a.await("OnAddGroupResponse")[3]).groupID;
		byte[] text = "to the group".getBytes(StandardCharsets.UTF_8);
		assertTrue(a.SendMsgToGroup(groupId, 0, 0, a.AllocMessageID(), 1, 0, text.length, text, 0, null));
		IncomingGroupMessage in = (IncomingGroupMessage) b.await("OnGroupMessageIn")[1];
		assertEquals(groupId, in.toGroupID);
		assertArrayEquals(text, in.msg.pUTF8_Content);

		// a links an e-mail with a super password, and backs up into a cloud space of its own
		String email = "a@example.com";
		String json = URLEncoder.encode(new JSONObject().put("Email", email).toString(), "UTF-8");
		assertTrue(a.CommonRestCall(0L, 28, "&passwordToken=token1&secureCookie=cookie1&json=" + json, "linkEmail", 0L));
		assertEquals(1, a.rest().getInt("Result"));
		String space = a.CreateStorageSpaceRootUrl(email);
		assertTrue(a.setSpaceUrl(0L, 14, a.MD5Digest(email), "", space, 0L));
		assertEquals(1, a.rest().getInt("Result"));
		File backup = tmp.newFile("MSGCloud.db");
		Files.write(backup.toPath(), "the chats".getBytes(StandardCharsets.UTF_8));
		JSONObject up = new JSONObject(a.UploadSmallFileToCloud(backup.getPath(), "msg/MSGCloud.db", "", "", "",
				"application/octet-stream", email, space));
		assertTrue(up.getBoolean("completed"));

		// a new device finds the space with the super password alone; a wrong one counts a try
		Device c = new Device(tmp.newFolder("c"));
		assertTrue(c.VeryfyEmailAccount(0L, 10, c.MD5Digest(email), "wrong", 0L));
		JSONObject refused = c.rest();
		assertEquals(0, refused.getInt("Result"));
		assertEquals(JucoreServer.PASSWORD_TRIES - 1, refused.getInt("leftTryTimes"));
		assertTrue(c.VeryfyEmailAccount(0L, 10, c.MD5Digest(email), "token1", 0L));
		JSONObject verified = c.rest();
		assertEquals(1, verified.getInt("Result"));
		assertEquals("cookie1", verified.getString("secureCookie"));
		File restored = new File(tmp.getRoot(), "restored/MSGCloud.db");
		assertTrue(c.DownloadFileFromCloud(restored.getPath(), "msg/MSGCloud.db", "", "", "", email,
				verified.getString("spaceUrl")));
		assertEquals("the chats", new String(Files.readAllBytes(restored.toPath()), StandardCharsets.UTF_8));
	}
}
