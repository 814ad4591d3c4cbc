/*
 * Stand-in for MQ Everyplace's MQeQueueManagerConfigure: defines a queue manager in its registry folder
 * (<DirName>/<Name>) with its queue store and default queues, or deletes it.
 */
package com.ibm.mqe;

import com.ibm.mqe.adapters.MQeDiskFieldsAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class MQeQueueManagerConfigure {

	private final String name;
	private final File registryDir;
	private final String storePath;
	private MQeFields registry;

	/**
	 * parms holds the sections QueueManager (Name) and Registry (DirName); queueStore is "adapter class:folder".
	 */
	public MQeQueueManagerConfigure(MQeFields parms, String queueStore) throws Exception {
		name = parms.getFields("QueueManager").getAscii("Name");
		registryDir = new File(parms.getFields("Registry").getAscii("DirName"), name);
		storePath = queueStore.substring(queueStore.indexOf(':') + 1);
	}

	public void defineQueueManager() throws Exception {
		if (MQeQueueManager.registryFile(registryDir).exists()) {
			throw new MQeException(103, "QMgr_AlreadyExists: " + name);
		}
		registry = MQeQueueManager.newRegistry(storePath);
	}

	public void defineDefaultAdminQueue() throws Exception {
		defineQueue(MQeQueueManager.ADMIN, "AdminQ");
	}

	public void defineDefaultAdminReplyQueue() throws Exception {
		defineQueue(MQeQueueManager.LOCAL, "AdminReplyQ");
	}

	public void defineDefaultDeadLetterQueue() throws Exception {
		defineQueue(MQeQueueManager.LOCAL, "DeadLetterQ");
	}

	public void defineDefaultSystemQueue() throws Exception {
		defineQueue(MQeQueueManager.LOCAL, "SYSTEM.DEFAULT.LOCAL.QUEUE");
	}

	private void defineQueue(String type, String queueName) throws Exception {
		if (registry == null) {
			throw new MQeException("Queue manager " + name + " is not being defined");
		}
		registry.getFields(MQeQueueManager.QUEUES).putFields(MQeQueueManager.key(name, queueName),
				MQeQueueManager.queueDefinition(type, name, queueName, null));
	}

	/** Writes the definition into the registry. */
	public void close() throws Exception {
		if (registry != null) {
			MQeDiskFieldsAdapter.write(MQeQueueManager.registryFile(registryDir), registry);
			registry = null;
		}
	}

	/** Removes the queue manager's registry entry and queue store, messages and all. */
	public void deleteQueueManager() throws Exception {
		for (File dir : new File[] { registryDir, new File(storePath) }) {
			if (dir.exists()) {
				try (Stream<Path> paths = Files.walk(dir.toPath())) {
					for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
						Files.delete(path);
					}
				} catch (IOException e) {
					throw new MQeException("Cannot delete " + dir + ": " + e);
				}
			}
		}
	}
}
