/*
 * Stand-in for MQ Everyplace's MQeDiskFieldsAdapter: keeps MQeFields in files (the queue manager's registry entry
 * and each message of its queue store).
 */
package com.ibm.mqe.adapters;

import com.ibm.mqe.MQeFields;

import java.io.File;
import java.nio.file.Files;

public class MQeDiskFieldsAdapter {

	public static void write(File file, MQeFields fields) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), fields.dump());
	}

	public static MQeFields read(File file) throws Exception {
		return MQeFields.restore(Files.readAllBytes(file.toPath()));
	}
}
