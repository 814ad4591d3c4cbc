/*
 * Stand-in for MQ Everyplace's MQeQueueManager. A queue manager is opened from its registry entry
 * (<registry folder>/<name>/registry, written by MQeQueueManagerConfigure and by admin requests); the first one a
 * process opens is its default. Its queues, by owning queue manager and name:
 * - local queues hold messages (one file each in the queue store) for get, browse, wait and message listeners;
 *   messages put on the admin queue are carried out as admin requests and answered on the reply queue they name;
 * - remote queues stand for another queue manager's queue: a synchronous one sends each message at once over the
 *   connection to that queue manager, an asynchronous one keeps it until transmission (at once if the rules let it);
 * - store-and-forward queues hold the messages for their target queue managers;
 * - home-server queues name another queue manager's store-and-forward queue: transmission pulls from it the
 *   messages held for this queue manager and puts them on their queues here.
 * A message for a queue manager with no remote queue goes over its connection, or else into a store-and-forward
 * queue that has it as a target; with neither, the put fails. Listeners take connections on the loopback interface;
 * a connection is "<adapter alias>://host:port". Messages keep their class across the network.
 */
package com.ibm.mqe;

import com.ibm.mqe.adapters.MQeDiskFieldsAdapter;
import com.ibm.mqe.administration.MQeCommunicationsListenerAdminMsg;
import com.ibm.mqe.administration.MQeConnectionAdminMsg;
import com.ibm.mqe.administration.MQeHomeServerQueueAdminMsg;
import com.ibm.mqe.administration.MQeQueueManagerAdminMsg;
import com.ibm.mqe.administration.MQeRemoteQueueAdminMsg;
import com.ibm.mqe.administration.MQeStoreAndForwardQueueAdminMsg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MQeQueueManager {

	// Registry entry
	static final String STORE = "store", RULES = "rules", QUEUES = "queues", CONNECTIONS = "connections",
			LISTENERS = "listeners";
	// Queue definitions
	static final String TYPE = "type", QMGR = "qmgr", NAME = "name", MODE = "qm", TARGETS = "targets";
	static final String LOCAL = "local", ADMIN = "admin", REMOTE = "remote", HOME_SERVER = "homeServer",
			STORE_AND_FORWARD = "storeAndForward";
	// Network requests and replies, and the records that queues keep (target queue manager, queue, message)
	private static final String OP = "op", PUT = "put", PULL = "pull", QUEUE = "q", MSG = "msg", RC = "rc",
			REASON = "reason", MESSAGES = "msgs";
	// The admin fields that name the reply queue manager, the reply queue and the reply's correlation value
	private static final String REPLY_QMGR = "\u00b6", REPLY_QUEUE = "\u00b5", CORRELATION = "\u00b0";

	private static final int UNKNOWN_QUEUE = 101, UNKNOWN_QMGR = 102, QUEUE_EXISTS = 105, CONNECTION_EXISTS = 230,
			ALREADY_EXISTS = 302, COMMUNICATIONS = 900;
	private static final byte SYNCHRONOUS = 2;

	private static MQeQueueManager defaultQueueManager;

	private final String name;
	private final File registryFile;
	private final MQeFields registry;
	private final File store;
	private final Map<String, Queue> queues = new LinkedHashMap<String, Queue>();
	private final List<Object[]> messageListeners = new ArrayList<Object[]>();
	private final Map<String, ServerSocket> listeners = new HashMap<String, ServerSocket>();
	private final Object transmission = new Object();
	private MQeQueueManagerRule rules;

	/** A queue and the records it holds, by sequence number. */
	private static final class Queue {
		final MQeFields definition;
		final File dir;
		final TreeMap<Long, MQeFields> records = new TreeMap<Long, MQeFields>();

		Queue(MQeFields definition, File dir) {
			this.definition = definition;
			this.dir = dir;
		}

		String type() throws MQeException {
			return definition.getAscii(TYPE);
		}

		String queueManagerName() throws MQeException {
			return definition.getAscii(QMGR);
		}

		String name() throws MQeException {
			return definition.getAscii(NAME);
		}
	}

	/** Opens the queue manager name defined under registryDir. */
	public MQeQueueManager(String name, String registryDir) throws Exception {
		this.name = name;
		registryFile = registryFile(new File(registryDir, name));
		if (!registryFile.exists()) {
			throw new MQeException(UNKNOWN_QMGR, "Queue manager " + name + " is not defined in " + registryDir);
		}
		registry = MQeDiskFieldsAdapter.read(registryFile);
		store = new File(registry.getAscii(STORE));
		MQeFields definitions = registry.getFields(QUEUES);
		for (Enumeration keys = definitions.fields(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			openQueue(key, definitions.getFields(key));
		}
		setRules(registry.contains(RULES) ? registry.getAscii(RULES) : null);
		synchronized (MQeQueueManager.class) {
			if (defaultQueueManager == null) {
				defaultQueueManager = this;
			}
		}
	}

	public static synchronized MQeQueueManager getDefaultQueueManager() {
		return defaultQueueManager;
	}

	public String getName() throws MQeException {
		return name;
	}

	/** Stops the listeners and the rules; the queue manager is no longer the default. */
	public void close() throws Exception {
		synchronized (this) {
			for (ServerSocket listener : listeners.values()) {
				listener.close();
			}
			listeners.clear();
		}
		rules.queueManagerClose();
		synchronized (MQeQueueManager.class) {
			if (defaultQueueManager == this) {
				defaultQueueManager = null;
			}
		}
	}

	// ---- registry ----

	static File registryFile(File queueManagerDir) {
		return new File(queueManagerDir, "registry");
	}

	static MQeFields newRegistry(String storePath) {
		MQeFields registry = new MQeFields();
		registry.putAscii(STORE, storePath);
		registry.putFields(QUEUES, new MQeFields());
		registry.putFields(CONNECTIONS, new MQeFields());
		registry.putFields(LISTENERS, new MQeFields());
		return registry;
	}

	static String key(String queueManagerName, String queueName) {
		return queueManagerName + "+" + queueName;
	}

	static MQeFields queueDefinition(String type, String queueManagerName, String queueName, MQeFields parameters)
			throws MQeException {
		MQeFields definition = parameters == null ? new MQeFields() : parameters.copy();
		definition.putAscii(TYPE, type);
		definition.putAscii(QMGR, queueManagerName);
		definition.putAscii(NAME, queueName);
		if (STORE_AND_FORWARD.equals(type)) {
			definition.putFields(TARGETS, new MQeFields());
		}
		return definition;
	}

	private void save() throws Exception {
		MQeDiskFieldsAdapter.write(registryFile, registry);
	}

	private void openQueue(String key, MQeFields definition) throws Exception {
		Queue queue = new Queue(definition, new File(store, key));
		File[] files = queue.dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			queue.records.put(Long.valueOf(files[i].getName()), MQeDiskFieldsAdapter.read(files[i]));
		}
		queues.put(key, queue);
	}

	/** Takes the rules of class className (null: the default rules) unless they are the rules already. */
	private void setRules(String className) throws Exception {
		String ruleClass = className == null ? MQeQueueManagerRule.class.getName() : className;
		if (rules != null && rules.getClass().getName().equals(ruleClass)) {
			return;
		}
		MQeQueueManagerRule newRules = (MQeQueueManagerRule) Class.forName(ruleClass).getDeclaredConstructor()
				.newInstance();
		if (rules != null) {
			rules.queueManagerClose();
		}
		newRules.activate(this);
		newRules.queueManagerActivate();
		rules = newRules;
	}

	// ---- queues ----

	private synchronized Queue queue(String queueManagerName, String queueName) {
		return queues.get(key(queueManagerName, queueName));
	}

	private Queue localQueue(String queueManagerName, String queueName) throws MQeException {
		Queue queue = queue(queueManagerName, queueName);
		if (!name.equals(queueManagerName) || queue == null || !(LOCAL.equals(queue.type()) || ADMIN.equals(queue.type()))) {
			throw new MQeException(UNKNOWN_QUEUE, "No local queue " + queueName + " on queue manager " + name);
		}
		return queue;
	}

	private synchronized void add(Queue queue, MQeFields record) throws Exception {
		long sequence = queue.records.isEmpty() ? 1 : queue.records.lastKey() + 1;
		MQeDiskFieldsAdapter.write(new File(queue.dir, String.valueOf(sequence)), record);
		queue.records.put(sequence, record);
		notifyAll();
	}

	private synchronized void remove(Queue queue, long sequence) throws IOException {
		queue.records.remove(sequence);
		Files.deleteIfExists(new File(queue.dir, String.valueOf(sequence)).toPath());
	}

	private static MQeFields record(String queueManagerName, String queueName, MQeMsgObject message) {
		MQeFields record = new MQeFields();
		record.putAscii(QMGR, queueManagerName);
		record.putAscii(QUEUE, queueName);
		record.putFields(MSG, message);
		return record;
	}

	/** Takes the first message of a local queue that matches filter, or null. */
	private synchronized MQeMsgObject take(String queueManagerName, String queueName, MQeFields filter) throws Exception {
		Queue queue = localQueue(queueManagerName, queueName);
		for (Map.Entry<Long, MQeFields> entry : queue.records.entrySet()) {
			MQeMsgObject message = (MQeMsgObject) entry.getValue().getFields(MSG);
			if (message.matches(filter)) {
				remove(queue, entry.getKey());
				return message;
			}
		}
		return null;
	}

	public void putMessage(String queueManagerName, String queueName, MQeMsgObject message, MQeAttribute attribute,
			long confirmId) throws Exception {
		message.stamp(name);
		MQeFields record = record(queueManagerName, queueName, message);
		Queue queue = queue(queueManagerName, queueName);
		if (name.equals(queueManagerName)) {
			queue = localQueue(queueManagerName, queueName);
			if (ADMIN.equals(queue.type())) {
				administer((MQeAdminMsg) message);
				return;
			}
			add(queue, record);
			fireMessageArrived(queueName, message);
		} else if (queue != null && REMOTE.equals(queue.type())) {
			if (Byte.valueOf(SYNCHRONOUS).equals(queue.definition.value(MODE))) {
				send(queueManagerName, record);
			} else {
				add(queue, record);
				if (rules.triggerTransmission(1, message.getMsgUIDFields())) {
					try {
						synchronized (transmission) {
							transmit(queue);
						}
					} catch (MQeException e) {
						// kept for a later transmission
					}
				}
			}
		} else if (registry.getFields(CONNECTIONS).contains(queueManagerName)) {
			send(queueManagerName, record);
		} else {
			Queue storeAndForward = storeAndForwardQueue(queueManagerName);
			if (storeAndForward == null) {
				throw new MQeException(UNKNOWN_QMGR, "Queue manager " + queueManagerName + " is not known to " + name);
			}
			add(storeAndForward, record);
		}
	}

	private synchronized Queue storeAndForwardQueue(String targetQueueManagerName) throws MQeException {
		for (Queue queue : queues.values()) {
			if (STORE_AND_FORWARD.equals(queue.type()) && queue.definition.getFields(TARGETS).contains(targetQueueManagerName)) {
				return queue;
			}
		}
		return null;
	}

	public MQeMsgObject getMessage(String queueManagerName, String queueName, MQeFields filter, MQeAttribute attribute,
			long confirmId) throws Exception {
		return take(queueManagerName, queueName, filter);
	}

	public void deleteMessage(String queueManagerName, String queueName, MQeFields filter) throws Exception {
		take(queueManagerName, queueName, filter);
	}

	/** Takes the first message that matches filter, waiting up to timeout milliseconds for one; null if none came. */
	public synchronized MQeMsgObject waitForMessage(String queueManagerName, String queueName, MQeFields filter,
			MQeAttribute attribute, long confirmId, int timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		MQeMsgObject message;
		while ((message = take(queueManagerName, queueName, filter)) == null && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return message;
	}

	/** The messages of a local queue that match filter (copies), or only their unique id fields. */
	public synchronized MQeEnumeration browseMessages(String queueManagerName, String queueName, MQeFields filter,
			MQeAttribute attribute, boolean justUID) throws Exception {
		final List<MQeFields> found = new ArrayList<MQeFields>();
		for (MQeFields record : localQueue(queueManagerName, queueName).records.values()) {
			MQeMsgObject message = (MQeMsgObject) record.getFields(MSG);
			if (message.matches(filter)) {
				found.add(justUID ? message.getMsgUIDFields() : message.copy());
			}
		}
		final Iterator<MQeFields> elements = found.iterator();
		return new MQeEnumeration() {
			public boolean hasMoreElements() {
				return elements.hasNext();
			}

			public Object nextElement() {
				return elements.next();
			}
		};
	}

	/** Tells listener of each message that arrives on the local queue queueName and matches filter. */
	public synchronized void addMessageListener(MQeMessageListenerInterface listener, String queueName, MQeFields filter)
			throws Exception {
		localQueue(name, queueName);
		messageListeners.add(new Object[] { listener, queueName, filter });
	}

	private void fireMessageArrived(String queueName, MQeMsgObject message) throws MQeException {
		List<Object[]> registered;
		synchronized (this) {
			registered = new ArrayList<Object[]>(messageListeners);
		}
		for (Object[] listener : registered) {
			if (listener[1].equals(queueName) && message.matches((MQeFields) listener[2])) {
				((MQeMessageListenerInterface) listener[0]).messageArrived(
						new MQeMessageEvent(name, queueName, message.getMsgUIDFields()));
			}
		}
	}

	// ---- transmission ----

	/**
	 * Sends what the asynchronous remote queues hold and pulls, through each home-server queue, what its
	 * store-and-forward queue holds for this queue manager. A queue that cannot reach its queue manager keeps its
	 * messages; the first such failure is thrown once all are tried.
	 */
	public void triggerTransmission() throws Exception {
		List<Queue> all;
		synchronized (this) {
			all = new ArrayList<Queue>(queues.values());
		}
		MQeException failure = null;
		synchronized (transmission) {
			for (Queue queue : all) {
				try {
					if (REMOTE.equals(queue.type())) {
						transmit(queue);
					} else if (HOME_SERVER.equals(queue.type())) {
						pull(queue);
					}
				} catch (MQeException e) {
					failure = failure == null ? e : failure;
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	private void transmit(Queue queue) throws Exception {
		Map.Entry<Long, MQeFields> next;
		while ((next = first(queue)) != null) {
			send(queue.queueManagerName(), next.getValue());
			remove(queue, next.getKey());
		}
	}

	private synchronized Map.Entry<Long, MQeFields> first(Queue queue) {
		return queue.records.firstEntry();
	}

	private void send(String queueManagerName, MQeFields record) throws MQeException {
		MQeFields request = record.copy();
		request.putAscii(OP, PUT);
		try (Socket socket = connect(queueManagerName)) {
			exchange(socket, request);
		} catch (IOException e) {
			throw new MQeException(COMMUNICATIONS, "Cannot send to queue manager " + queueManagerName + ": " + e);
		}
	}

	private void pull(Queue homeServerQueue) throws Exception {
		MQeFields request = new MQeFields();
		request.putAscii(OP, PULL);
		request.putAscii(QMGR, homeServerQueue.queueManagerName());
		request.putAscii(QUEUE, homeServerQueue.name());
		request.putAscii(NAME, name);
		try (Socket socket = connect(homeServerQueue.queueManagerName())) {
			MQeFields held = exchange(socket, request).getFields(MESSAGES);
			for (Enumeration sequences = held.fields(); sequences.hasMoreElements();) {
				MQeFields record = held.getFields((String) sequences.nextElement());
				putMessage(record.getAscii(QMGR), record.getAscii(QUEUE), (MQeMsgObject) record.getFields(MSG), null, 0);
			}
			// Received: the store-and-forward queue may now let them go
			new DataOutputStream(socket.getOutputStream()).writeBoolean(true);
		} catch (IOException e) {
			throw new MQeException(COMMUNICATIONS, "Cannot pull from queue manager " + homeServerQueue.queueManagerName()
					+ ": " + e);
		}
	}

	private Socket connect(String queueManagerName) throws IOException, MQeException {
		MQeFields connections = registry.getFields(CONNECTIONS);
		if (!connections.contains(queueManagerName)) {
			throw new MQeException(UNKNOWN_QMGR, "No connection to queue manager " + queueManagerName);
		}
		URI adapter = URI.create(connections.getAscii(queueManagerName));
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(adapter.getHost(), adapter.getPort()), 10000);
		socket.setSoTimeout(60000);
		return socket;
	}

	private static MQeFields exchange(Socket socket, MQeFields request) throws IOException, MQeException {
		writeFields(socket, request);
		MQeFields reply = MQeFields.restore(readBytes(socket));
		if (reply.getInt(RC) != 0) {
			throw new MQeException(reply.getInt(RC), reply.getAscii(REASON));
		}
		return reply;
	}

	private static void writeFields(Socket socket, MQeFields fields) throws IOException, MQeException {
		byte[] data = fields.dump();
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	private static byte[] readBytes(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return data;
	}

	// ---- listeners ----

	private synchronized void startListener(String listenerName, int port) throws MQeException {
		if (listeners.containsKey(listenerName)) {
			return;
		}
		final ServerSocket server;
		try {
			server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			throw new MQeException(COMMUNICATIONS, "Listener " + listenerName + " cannot listen on port " + port + ": " + e);
		}
		listeners.put(listenerName, server);
		Thread accepter = new Thread("MQe listener " + listenerName + " on " + name) {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						new Thread("MQe connection to " + name) {
							public void run() {
								serve(socket);
							}
						}.start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		};
		accepter.setDaemon(true);
		accepter.start();
	}

	/** Carries out one request of another queue manager: a put, or a pull from a store-and-forward queue. */
	private void serve(Socket socket) {
		try (Socket connection = socket) {
			connection.setSoTimeout(60000);
			MQeFields request = MQeFields.restore(readBytes(connection));
			MQeFields reply = new MQeFields();
			Queue storeAndForward = null;
			List<Long> held = new ArrayList<Long>();
			try {
				if (PUT.equals(request.getAscii(OP))) {
					putMessage(request.getAscii(QMGR), request.getAscii(QUEUE), (MQeMsgObject) request.getFields(MSG), null, 0);
				} else {
					storeAndForward = queue(request.getAscii(QMGR), request.getAscii(QUEUE));
					if (storeAndForward == null || !STORE_AND_FORWARD.equals(storeAndForward.type())) {
						throw new MQeException(UNKNOWN_QUEUE, "No store-and-forward queue " + request.getAscii(QUEUE) + " on " + name);
					}
					MQeFields messages = new MQeFields();
					synchronized (this) {
						for (Map.Entry<Long, MQeFields> entry : storeAndForward.records.entrySet()) {
							if (entry.getValue().getAscii(QMGR).equals(request.getAscii(NAME))) {
								held.add(entry.getKey());
								messages.putFields(String.valueOf(entry.getKey()), entry.getValue());
							}
						}
					}
					reply.putFields(MESSAGES, messages);
				}
				reply.putInt(RC, 0);
			} catch (Exception e) {
				reply.putInt(RC, e instanceof MQeException && ((MQeException) e).getCode() != 0 ? ((MQeException) e).getCode() : 1);
				reply.putAscii(REASON, String.valueOf(e.getMessage()));
			}
			writeFields(connection, reply);
			if (storeAndForward != null && new DataInputStream(connection.getInputStream()).readBoolean()) {
				for (Long sequence : held) {
					remove(storeAndForward, sequence);
				}
			}
		} catch (Exception e) {
			System.err.println("[MQe] " + name + ": request failed: " + e);
		}
	}

	// ---- administration ----

	/** Carries out an admin request and puts the answer on the reply queue it names. */
	private void administer(MQeAdminMsg request) throws Exception {
		MQeAdminMsg reply = request.getClass().getDeclaredConstructor().newInstance();
		if (request.contains(CORRELATION)) {
			reply.putArrayOfByte(CORRELATION, request.getArrayOfByte(CORRELATION));
		}
		try {
			perform(request);
			reply.putInt(MQeAdminMsg.RC, 0);
		} catch (MQeException e) {
			reply.putInt(MQeAdminMsg.RC, 1);
			reply.putAscii(MQeAdminMsg.REASON, "Code=" + e.getCode() + ";" + e.getMessage());
		}
		if (request.contains(REPLY_QUEUE)) {
			putMessage(request.contains(REPLY_QMGR) ? request.getAscii(REPLY_QMGR) : name, request.getAscii(REPLY_QUEUE),
					reply, null, 0);
		}
	}

	private void perform(MQeAdminMsg request) throws Exception {
		String action = request.getAscii(MQeAdminMsg.ACTION);
		String resource = request.getAscii(MQeAdminMsg.NAME);
		String owner = request.contains(MQeAdminMsg.RESOURCE_QMGR) ? request.getAscii(MQeAdminMsg.RESOURCE_QMGR) : name;
		MQeFields parameters = request.getFields(MQeAdminMsg.PARAMETERS);
		if (request instanceof MQeQueueManagerAdminMsg) {
			if (!name.equals(resource)) {
				throw new MQeException(UNKNOWN_QMGR, "This is queue manager " + name + ", not " + resource);
			}
			if (parameters.contains(RULES)) {
				setRules(parameters.getAscii(RULES));
				synchronized (this) {
					registry.putAscii(RULES, parameters.getAscii(RULES));
					save();
				}
			}
			return;
		}
		synchronized (this) {
			if (request instanceof MQeConnectionAdminMsg) {
				MQeFields connections = registry.getFields(CONNECTIONS);
				if (connections.contains(resource)) {
					throw new MQeException(CONNECTION_EXISTS, "Con_AlreadyExists: " + resource);
				}
				connections.putAscii(resource, parameters.getAscii("adapter"));
			} else if (request instanceof MQeCommunicationsListenerAdminMsg) {
				MQeFields definitions = registry.getFields(LISTENERS);
				if (MQeAdminMsg.START.equals(action)) {
					if (!definitions.contains(resource)) {
						throw new MQeException(UNKNOWN_QUEUE, "No listener " + resource);
					}
					startListener(resource, definitions.getFields(resource).getInt("port"));
					return;
				}
				if (definitions.contains(resource)) {
					throw new MQeException(ALREADY_EXISTS, "Reg_AlreadyExists: listener " + resource);
				}
				definitions.putFields(resource, parameters);
			} else if (MQeAdminMsg.ADD_QMGR.equals(action)) {
				Queue queue = queue(owner, resource);
				if (queue == null || !STORE_AND_FORWARD.equals(queue.type())) {
					throw new MQeException(UNKNOWN_QUEUE, "No store-and-forward queue " + key(owner, resource));
				}
				queue.definition.getFields(TARGETS).putBoolean(parameters.getAscii("qmgr"), true);
			} else {
				String key = key(owner, resource);
				if (queues.containsKey(key)) {
					throw new MQeException(QUEUE_EXISTS, "QMgr_QExists: " + key);
				}
				String type = request instanceof MQeRemoteQueueAdminMsg ? REMOTE
						: request instanceof MQeHomeServerQueueAdminMsg ? HOME_SERVER
						: request instanceof MQeStoreAndForwardQueueAdminMsg ? STORE_AND_FORWARD : LOCAL;
				MQeFields definition = queueDefinition(type, owner, resource, parameters);
				registry.getFields(QUEUES).putFields(key, definition);
				openQueue(key, definition);
			}
			save();
		}
	}
}
