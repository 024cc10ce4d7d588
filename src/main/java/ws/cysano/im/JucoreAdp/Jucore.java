package ws.cysano.im.JucoreAdp;

import ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext.ISystemContext;
import ws.cysano.im.JucoreAdp.BriveTo.BriveToInstance;
import ws.cysano.im.JucoreAdp.BriveTo.IBriveToCallback;
import ws.cysano.im.JucoreAdp.BriveTo.IBriveToInstance;
import ws.cysano.im.JucoreAdp.CbImplement.BriveToCallback;
import ws.cysano.im.JucoreAdp.CbImplement.ClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.ContentObjectDownloadCallback;
import ws.cysano.im.JucoreAdp.CbImplement.ContentObjectUploadCallback;
import ws.cysano.im.JucoreAdp.CbImplement.MessageCallback;
import ws.cysano.im.JucoreAdp.CbImplement.SessionCallback;
import ws.cysano.im.JucoreAdp.ClientInst.ClientInstance;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.ContentObjectDownloader;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.ContentObjectUploader;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectDownloadCallback;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectDownloader;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectUploadCallback;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectUploader;
import ws.cysano.im.JucoreAdp.Crypto.CryptoInstance;
import ws.cysano.im.JucoreAdp.Message.IMessageCallback;
import ws.cysano.im.JucoreAdp.Message.IMessageInstance;
import ws.cysano.im.JucoreAdp.Message.MessageInstance;
import ws.cysano.im.JucoreAdp.PhoneNumberParser.PhoneNumberParserInstance;
import ws.cysano.im.JucoreAdp.S3Storage.IS3StorageInstance;
import ws.cysano.im.JucoreAdp.S3Storage.S3StorageInstance;
import ws.cysano.im.JucoreAdp.Session.ISessionCallback;
import ws.cysano.im.JucoreAdp.Session.ISessionInstance;
import ws.cysano.im.JucoreAdp.Session.SessionInstance;
import ws.cysano.im.JucoreAdp.SystemContext.SystemContext;
import ws.cysano.im.JucoreAdp.Trace.TraceInstance;
import ws.cysano.im.JucoreAdp.WalkieTalkie.WalkieTalkieInstance;

/**
 * The entry to the core: it hands out the instances, each of which forwards its commands to the
 * core library's Java face (getJucoreAdpApi()), and it holds the callbacks that the answers come
 * back through. A screen registers its own client-instance callback while it waits for answers
 * and unregisters it when it leaves; the app-wide ClientInstCallback then takes the answers again.
 */
public class Jucore {
	/**
	 * Set once the core is created; KexinApp clears it while the client has to be rebuilt.
	 */
	public static boolean initDone;
	/**
	 * The logged-in user's id, set by the core on login; 0 while nobody is logged in.
	 */
	public static long myUserId;

	private static Jucore instance;

	private final JucoreAdpApi jucoreAdpApi;
	private final IClientInstance clientInstance = new ClientInstance();
	private final IMessageInstance messageInstance = new MessageInstance();
	private final IBriveToInstance briveToInstance = new BriveToInstance();
	private final ISessionInstance sessionInstance = new SessionInstance();
	private final WalkieTalkieInstance walkieTalkieInstance = new WalkieTalkieInstance();
	private final PhoneNumberParserInstance phoneNumberParser = new PhoneNumberParserInstance();
	private final IS3StorageInstance s3StorageInstance = new S3StorageInstance();
	private final IContentObjectUploader contentUploader = new ContentObjectUploader();
	private final IContentObjectDownloader contentDownloader = new ContentObjectDownloader();
	private final CryptoInstance crypto = new CryptoInstance();
	private final TraceInstance tracer = new TraceInstance();
	private ISystemContext systemContext;
	/**
	 * The server that the client instance connected to last.
	 */
	public String curServer;

	private final IMessageCallback messageCallback = new MessageCallback();
	private final IBriveToCallback briveToCallback = new BriveToCallback();
	private final IContentObjectUploadCallback uploaderCallback = new ContentObjectUploadCallback();
	private final IContentObjectDownloadCallback downloaderCallback = new ContentObjectDownloadCallback();
	private IClientInstCallback instCallback;
	private ISessionCallback sessionCallback;

	private Jucore() {
		jucoreAdpApi = new JucoreAdpApi();
	}

	public static synchronized Jucore getInstance() {
		if (instance == null) {
			instance = new Jucore();
			initDone = true;
		}
		return instance;
	}

	public JucoreAdpApi getJucoreAdpApi() {
		return jucoreAdpApi;
	}

	public IClientInstance getClientInstance() {
		return clientInstance;
	}

	public IMessageInstance getMessageInstance() {
		return messageInstance;
	}

	public IBriveToInstance getBriveToInst() {
		return briveToInstance;
	}

	public ISessionInstance getSessionInstance() {
		return sessionInstance;
	}

	public WalkieTalkieInstance getWalkieTalkie() {
		return walkieTalkieInstance;
	}

	public PhoneNumberParserInstance getPhoneNumberParser() {
		return phoneNumberParser;
	}

	public IS3StorageInstance getS3StorageInstance() {
		return s3StorageInstance;
	}

	public IContentObjectUploader getContentUploader() {
		return contentUploader;
	}

	public IContentObjectDownloader getContentDownloader() {
		return contentDownloader;
	}

	public CryptoInstance getCrypto() {
		return crypto;
	}

	public TraceInstance getTracer() {
		return tracer;
	}

	public synchronized ISystemContext getSystemContext() {
		if (systemContext == null) {
			systemContext = new SystemContext();
		}
		return systemContext;
	}

	public IMessageCallback getMessageCallback() {
		return messageCallback;
	}

	public IBriveToCallback getBriveToCallback() {
		return briveToCallback;
	}

	public IContentObjectUploadCallback getUploaderCallback() {
		return uploaderCallback;
	}

	public IContentObjectDownloadCallback getDownloaderCallback() {
		return downloaderCallback;
	}

	/**
	 * The callback registered last, or the app-wide ClientInstCallback when none is.
	 */
	public synchronized IClientInstCallback getInstCallback() {
		if (instCallback == null) {
			instCallback = ClientInstCallback.getInstance();
		}
		return instCallback;
	}

	public synchronized void registInstCallback(IClientInstCallback callback) {
		instCallback = callback;
	}

	public synchronized void unRegistInstCallback() {
		instCallback = null;
	}

	/**
	 * The session callback registered last, or a new SessionCallback when none is.
	 */
	public synchronized ISessionCallback getSessionCallback() {
		if (sessionCallback == null) {
			sessionCallback = new SessionCallback();
		}
		return sessionCallback;
	}

	public synchronized void registSessionCallback(ISessionCallback callback) {
		sessionCallback = callback;
	}

	public synchronized void unRegistSessionCallback() {
		sessionCallback = null;
	}
}
