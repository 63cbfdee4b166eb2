/*
 * Stand-in for the school platform's server, which can't be had: a small working replacement for tests
 * and manual runs. The app reaches it as its HTTP proxy (http.proxyHost=127.0.0.1,
 * http.proxyPort=<port>), so every host the app names is answered here by path. Its data comes from
 * stubs/server/data.json and lives in memory. Run: mvn exec:java -Dexec.args=8080
 */
package school;

import cn.ixmera.czbs.bean.BaseRequest;
import cn.ixmera.czbs.bean.Contact;
import cn.ixmera.czbs.bean.ContactGroup;
import cn.ixmera.czbs.bean.MessageCount;
import cn.ixmera.czbs.bean.MessageInfo;
import cn.ixmera.czbs.bean.UserInfo;
import cn.ixmera.czbs.bean.response.AudioUploadResponse;
import cn.ixmera.czbs.bean.response.BaseResponse;
import cn.ixmera.czbs.bean.response.ContactGroupResponse;
import cn.ixmera.czbs.bean.response.ContactListResponse;
import cn.ixmera.czbs.bean.response.ImageUploadResponse;
import cn.ixmera.czbs.bean.response.LoginResponse;
import cn.ixmera.czbs.bean.response.MessageArriveInfoResponse;
import cn.ixmera.czbs.bean.response.NewMessageListResponse;
import cn.ixmera.czbs.bean.response.SendMessageResponse;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class SchoolServer {

	private static final Gson GSON = new Gson();
	private static final String UPLOAD = "/mobile/pull/upload/";

	/** Contact-book fields of a person; the rest of the entry is its UserInfo. */
	private static class Person {
		String phone;
		String dialReq;
		String remarks;
	}

	private static class Account {
		String account;
		String psw;
		List<Integer> identities;
	}

	/** A contact group: the owners see it, its members (but the viewer) are its contacts. */
	private static class Group {
		String groupId;
		String groupName;
		int groupType;
		List<Integer> owners;
		List<Integer> members;
	}

	private static class Version {
		String versionCode;
		String versionUrl;
		String versionDesc;
	}

	private static class Seed {
		int from;
		List<String> groupIds;
		List<Integer> sendees;
		String content;
		String dateTime;
	}

	/** A stored message with, per receiver, whether the app acknowledged (delivered) and read it. */
	private static class Msg {
		String msgId;
		int from;
		String content;
		String dateTime;
		List<MessageInfo.Image> images;
		List<MessageInfo.Audio> audios;
		List<Integer> receivers;
		Set<Integer> delivered = new HashSet<Integer>();
		Set<Integer> read = new HashSet<Integer>();
	}

	private final Map<Integer, UserInfo> users = new HashMap<Integer, UserInfo>();
	private final Map<Integer, Person> people = new HashMap<Integer, Person>();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final List<Group> groups;
	private final Version version;
	private final byte[] apk = new byte[32 * 1024];
	private final List<Msg> messages = new ArrayList<Msg>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, File> uploads = new LinkedHashMap<String, File>();
	private final List<String> posts = new ArrayList<String>();
	private final List<Integer> logouts = new ArrayList<Integer>();
	private final Random random = new Random();
	private final File uploadDir;
	private final HttpServer server;

	/** Loads the seed data and starts listening on 127.0.0.1 (port 0: any free one). */
	public SchoolServer(int port, File data) throws IOException {
		JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		version = GSON.fromJson(root.get("version"), Version.class);
		for (JsonElement e : root.getAsJsonArray("people")) {
			UserInfo user = GSON.fromJson(e, UserInfo.class);
			users.put(user.getUserId(), user);
			people.put(user.getUserId(), GSON.fromJson(e, Person.class));
		}
		for (Account a : GSON.fromJson(root.get("accounts"), Account[].class))
			accounts.put(a.account, a);
		groups = Arrays.asList(GSON.fromJson(root.get("groups"), Group[].class));
		for (Seed s : GSON.fromJson(root.get("messages"), Seed[].class))
			store(s.from, s.groupIds, s.sendees, s.content, null, null, s.dateTime);
		for (int i = 0; i < apk.length; i++)
			apk[i] = (byte) i;
		uploadDir = Files.createTempDirectory("school-server").toFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> handle(ex));
		server.start();
	}

	public static void main(String[] args) throws IOException {
		SchoolServer s = new SchoolServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/server/data.json"));
		System.out.println("School server stand-in on 127.0.0.1:" + s.port() + " (use it as the HTTP proxy)");
	}

	public void stop() {
		server.stop(0);
		for (File f : uploadDir.listFiles())
			f.delete();
		uploadDir.delete();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The verification code issued for the account and not used yet, or null. */
	public synchronized String lastCode(String account) {
		return codes.get(account);
	}

	/** The stored messages (msgId, from, content, dateTime, images, audios, receivers, delivered, read). */
	public synchronized JsonArray messages() {
		return GSON.toJsonTree(messages).getAsJsonArray();
	}

	/** URLs of the other POSTs (click-to-dial requests). */
	public synchronized List<String> posts() {
		return new ArrayList<String>(posts);
	}

	/** Uploaded files by the URL they are served at. */
	public synchronized Map<String, File> uploads() {
		return new LinkedHashMap<String, File>(uploads);
	}

	/** User ids that logged out (10002). */
	public synchronized List<Integer> logouts() {
		return new ArrayList<Integer>(logouts);
	}

	/** Stores a message from one identity to another, as 20102 would; returns its msgId. */
	public synchronized String send(int from, int to, String content) {
		return store(from, null, Collections.singletonList(to), content, null, null, now()).msgId;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (ex.getRequestMethod().equals("GET")) {
				File file = new File(uploadDir, path.substring(path.lastIndexOf('/') + 1));
				if (path.startsWith("/files/") && file.isFile())
					serve(ex, Files.readAllBytes(file.toPath()), path.endsWith(".amr") ? "audio/amr" : "image/jpeg");
				else if (path.equals(URI.create(version.versionUrl).getPath()))
					serve(ex, apk, "application/vnd.android.package-archive");
				else
					reply(ex, 404, "text/plain", new byte[0]);
				return;
			}
			Object answer;
			if (path.startsWith("/mobile/pull/combine/")) {
				answer = command(path.substring(path.lastIndexOf('/') + 1), new String(body, StandardCharsets.UTF_8));
			} else if (path.startsWith(UPLOAD)) {
				answer = upload(uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host"), path, body);
			} else {
				posts.add(uri.toString());
				answer = state(new BaseResponse(), 1, null);
			}
			reply(ex, 200, "application/json; charset=UTF-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private Object command(String service, String json) {
		BaseRequest r;
		try {
			r = GSON.fromJson(json, BaseRequest.class);
		} catch (RuntimeException e) {
			return state(new BaseResponse(), 202, "请求内容错误");
		}
		Integer cmd = r == null ? null : r.getCmd();
		String[] services = { "sys", "jxhd", "address" };
		if (cmd == null || cmd / 10000 < 1 || cmd / 10000 > 3 || !services[cmd / 10000 - 1].equals(service))
			return state(new BaseResponse(), 201, "未知命令");
		try {
			switch (cmd) {
			case 10001:
				return login(r);
			case 10002:
				logouts.add(r.getUserId());
				return state(new BaseResponse(), 1, null);
			case 10003:
				return askCode(r);
			case 10004:
				return resetPassword(r);
			case 20101:
				return newMessages(r.getUserId());
			case 20102:
				return sendMessage(r);
			case 20103:
				return arriveInfo(r);
			case 20105:
				return receipt(r);
			case 30101:
				return groups(r.getUserId());
			case 30102:
				return contacts(r);
			default:
				return state(new BaseResponse(), 201, "未知命令");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			return state(new BaseResponse(), 102, "服务器异常");
		}
	}

	private Object login(BaseRequest r) {
		Account a = accounts.get(r.getAccount());
		if (a == null || !a.psw.equals(r.getPsw()))
			return state(new LoginResponse(), 202, "账号或密码错误");
		LoginResponse response = state(new LoginResponse(), 1, null);
		List<UserInfo> items = new ArrayList<UserInfo>();
		for (int id : a.identities)
			items.add(users.get(id));
		response.setItems(items);
		response.setVersionCode(version.versionCode);
		response.setVersionUrl(version.versionUrl);
		response.setVersionDesc(version.versionDesc);
		return response;
	}

	private Object askCode(BaseRequest r) {
		Account a = accounts.get(r.getAccount());
		if (a == null)
			return state(new BaseResponse(), 202, "该账号不存在");
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(a.account, code);
		System.out.println("SMS to " + a.account + ": 您的验证码是 " + code);
		return state(new BaseResponse(), 1, "验证码已发送");
	}

	private Object resetPassword(BaseRequest r) {
		Account a = accounts.get(r.getAccount());
		if (a == null || r.getVerCode() == null || !r.getVerCode().equals(codes.get(a.account)))
			return state(new BaseResponse(), 202, "验证码错误");
		a.psw = r.getPsw();
		codes.remove(a.account);
		return state(new BaseResponse(), 1, "密码修改成功");
	}

	private Object groups(Integer userId) {
		if (!users.containsKey(userId))
			return state(new ContactGroupResponse(), 202, "用户不存在");
		List<ContactGroup> list = new ArrayList<ContactGroup>();
		for (Group g : groups) {
			if (g.owners.contains(userId)) {
				ContactGroup group = new ContactGroup();
				group.setGroupId(g.groupId);
				group.setGroupName(g.groupName);
				group.setGroupType(g.groupType);
				list.add(group);
			}
		}
		ContactGroupResponse response = state(new ContactGroupResponse(), 1, null);
		response.setGroupList(list);
		return response;
	}

	private Object contacts(BaseRequest r) {
		Group g = group(r.getGroupId());
		if (g == null)
			return state(new ContactListResponse(), 202, "分组不存在");
		List<Contact> list = new ArrayList<Contact>();
		for (Integer id : g.members) {
			if (id.equals(r.getUserId()))
				continue;
			UserInfo user = users.get(id);
			Person person = people.get(id);
			Contact c = new Contact();
			c.setLinkManId(id);
			c.setLinkManName(user.getUserName());
			c.setOrgUserPic(user.getOrgUserPic());
			c.setThumbAvatar(user.getThumbAvatar());
			c.setLinkManType(user.getAccountType());
			c.setRemarks(person.remarks);
			c.setPhone(person.phone);
			c.setDialReq(person.dialReq);
			c.setGroupId(Integer.parseInt(g.groupId));
			list.add(c);
		}
		ContactListResponse response = state(new ContactListResponse(), 1, null);
		response.setManList(list);
		return response;
	}

	/** The receiver's messages not yet acknowledged, newest first, and the counts of its own sends. */
	private Object newMessages(int userId) {
		List<MessageInfo> items = new ArrayList<MessageInfo>();
		List<MessageCount> stat = new ArrayList<MessageCount>();
		for (int i = messages.size() - 1; i >= 0; i--) {
			Msg m = messages.get(i);
			if (m.receivers.contains(userId) && !m.delivered.contains(userId)) {
				UserInfo sender = users.get(m.from);
				MessageInfo info = new MessageInfo();
				info.setMsgId(m.msgId);
				info.setMsgMode(0);
				info.setLinkManId(m.from);
				info.setLinkManType(sender.getAccountType());
				info.setLinkManName(sender.getUserName());
				info.setOrgUserPic(sender.getOrgUserPic());
				info.setThumbAvatar(sender.getThumbAvatar());
				info.setContent(m.content);
				info.setImages(m.images);
				info.setAudios(m.audios);
				info.setDateTime(m.dateTime);
				items.add(info);
			}
			if (m.from == userId)
				stat.add(count(m));
		}
		NewMessageListResponse response = state(new NewMessageListResponse(), 1, null);
		response.setItems(items);
		response.setGroupsendstat(stat);
		return response;
	}

	private Object sendMessage(BaseRequest r) {
		List<String> groupIds = new ArrayList<String>();
		if (r.getGroupIdsItem() != null)
			for (ContactGroup g : r.getGroupIdsItem())
				groupIds.add(g.getGroupId());
		List<Integer> sendees = new ArrayList<Integer>();
		if (r.getSendeeIdsItem() != null)
			for (Contact c : r.getSendeeIdsItem())
				sendees.add(c.getLinkManId());
		Msg m = store(r.getUserId(), groupIds, sendees, r.getContent(), r.getImages(), r.getAudios(), now());
		if (m == null)
			return state(new SendMessageResponse(), 202, "没有接收人");
		MessageCount count = count(m);
		SendMessageResponse response = state(new SendMessageResponse(), 1, null);
		response.setMsgId(m.msgId);
		response.setMsgUnReadCount(count.getMsgUnReadCount());
		response.setMsgReadCount(count.getMsgReadCount());
		response.setSmsSuccessCount(count.getSmsSuccessCount());
		response.setSmsUnSuccessCount(count.getSmsUnSuccessCount());
		return response;
	}

	/** Type 1: names that read / did not read the message; type 2: names that got / did not get the SMS. */
	private Object arriveInfo(BaseRequest r) {
		Msg m = message(r.getMsgId());
		if (m == null)
			return state(new MessageArriveInfoResponse(), 202, "消息不存在");
		List<String> yes = new ArrayList<String>();
		List<String> no = new ArrayList<String>();
		for (int id : m.receivers) {
			boolean hit = r.getType() == 2 ? hasPhone(id) : m.read.contains(id);
			(hit ? yes : no).add(users.get(id).getUserName());
		}
		MessageArriveInfoResponse response = state(new MessageArriveInfoResponse(), 1, null);
		response.setReadItems(yes);
		response.setUnReadItems(no);
		return response;
	}

	/** hasSend ids are delivered to the user, hasRead ids read by it. */
	private Object receipt(BaseRequest r) {
		if (r.getHasSend() != null)
			for (String id : r.getHasSend()) {
				Msg m = message(id);
				if (m != null && m.receivers.contains(r.getUserId()))
					m.delivered.add(r.getUserId());
			}
		if (r.getHasRead() != null)
			for (String id : r.getHasRead()) {
				Msg m = message(id);
				if (m != null && m.receivers.contains(r.getUserId())) {
					m.delivered.add(r.getUserId());
					m.read.add(r.getUserId());
				}
			}
		return state(new BaseResponse(), 1, null);
	}

	/** Keeps the body as a file served under /files/ on the upload host. */
	private Object upload(String host, String path, byte[] body) throws IOException {
		boolean audio = path.startsWith(UPLOAD + "audio/");
		BaseResponse response = audio ? new AudioUploadResponse() : new ImageUploadResponse();
		if (body.length == 0)
			return state(response, 202, "文件为空");
		String name = (uploads.size() + 1) + (audio ? ".amr" : ".jpg");
		File file = new File(uploadDir, name);
		Files.write(file.toPath(), body);
		String url = "http://" + host + "/files/" + (audio ? "audio/" : "msgpic/") + name;
		uploads.put(url, file);
		if (audio) {
			((AudioUploadResponse) response).setAudio(url);
		} else {
			((ImageUploadResponse) response).setOriginal(url);
			((ImageUploadResponse) response).setThumb(url);
		}
		return state(response, 1, null);
	}

	/** Stores a message to the members of the groups and the sendees (not the sender); null when nobody receives it. */
	private Msg store(int from, List<String> groupIds, List<Integer> sendees, String content,
			List<MessageInfo.Image> images, List<MessageInfo.Audio> audios, String dateTime) {
		Set<Integer> receivers = new LinkedHashSet<Integer>();
		if (groupIds != null)
			for (String id : groupIds)
				if (group(id) != null)
					receivers.addAll(group(id).members);
		if (sendees != null)
			receivers.addAll(sendees);
		receivers.remove(from);
		receivers.retainAll(users.keySet());
		if (receivers.isEmpty())
			return null;
		Msg m = new Msg();
		m.msgId = String.valueOf(100001 + messages.size());
		m.from = from;
		m.content = content;
		m.dateTime = dateTime;
		m.images = images != null ? images : new ArrayList<MessageInfo.Image>();
		m.audios = audios != null ? audios : new ArrayList<MessageInfo.Audio>();
		m.receivers = new ArrayList<Integer>(receivers);
		messages.add(m);
		return m;
	}

	private MessageCount count(Msg m) {
		int phones = 0;
		for (int id : m.receivers)
			if (hasPhone(id))
				phones++;
		MessageCount count = new MessageCount();
		count.setMsgId(m.msgId);
		count.setMsgReadCount(m.read.size());
		count.setMsgUnReadCount(m.receivers.size() - m.read.size());
		count.setSmsSuccessCount(phones);
		count.setSmsUnSuccessCount(m.receivers.size() - phones);
		return count;
	}

	private boolean hasPhone(int userId) {
		String phone = people.get(userId).phone;
		return phone != null && !phone.isEmpty();
	}

	private Group group(String groupId) {
		for (Group g : groups)
			if (g.groupId.equals(groupId))
				return g;
		return null;
	}

	private Msg message(String msgId) {
		for (Msg m : messages)
			if (m.msgId.equals(msgId))
				return m;
		return null;
	}

	private static <T extends BaseResponse> T state(T response, int state, String msg) {
		response.setResultState(state);
		response.setResultMsg(msg);
		return response;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Sends the data, or from a "Range: bytes=N-" offset on. */
	private static void serve(HttpExchange ex, byte[] data, String type) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		int start = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
		if (start > 0 && start >= data.length) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			reply(ex, 416, type, new byte[0]);
		} else if (start > 0) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
			reply(ex, 206, type, Arrays.copyOfRange(data, start, data.length));
		} else {
			reply(ex, 200, type, data);
		}
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}
}
