/*
 * Routes incoming push messages whose topic has five tokens (user id, app id, client id, type,
 * action) to the server connection manager. A message is applied only when user and app match the
 * stored parameters and the client id differs, so this client's own changes are not reapplied.
 * Key-value messages update the key-value store. File messages download or remove local files, but
 * only when the active storage provider's type equals the message's. An IBMDataFileException
 * raised while handling is passed to the manager's delegate on the UI thread.
 */
package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.IBMDataStorageProvider;

import java.util.List;

final class HandlerDelegate {

    void onMessageArrived(CLMessage msg) {

        final ServerConnectionManager connManager = CLClientManager.getServerConnectionManager();
        try {
            List<String> tokens = msg.getTopicTokens();
            // Messages with any other token count are dropped silently.
            if (tokens.size() != 5) {
                return;
            }

            ConnectionParams params = CLClientManager.getParams();

            String userId = tokens.get(0);
            String appId = tokens.get(1);
            String clientId = tokens.get(2);
            String type = tokens.get(3);
            String action = tokens.get(4);

            // The type token decides the cast: "KeyValues" expects a CLMessageKeyValue and "files"
            // a CLMessageFile; other types and unknown actions do nothing.
            if ("KeyValues".equals(type)) {
                if (appId.equals(params.getAppId()) && userId.equals(params.getUserId())
                        && !clientId.equals(params.getClientId())) {

                    // Notify that the key-value cloud store has updated its data.
                    if ("notifyClientChange".equals(action)) {

                        connManager.change(((CLMessageKeyValue) msg).keyValues(),
                                ServerConnectionManager.CLKeyValueStore.CLKeyValueStoreServerChange);

                    } else if ("notifyClientDelete".equals(action)) {
                        connManager.change(((CLMessageKeyValue) msg).keyValues(),
                                ServerConnectionManager.CLKeyValueStore.CLKeyValueStoreServerRemove);
                    }
                }
            } else if ("files".equals(type)) {

                // For files the provider and storage type checks run before the user, app and
                // client filter; a missing provider, a null type or a different storage type drops
                // the message.
                IBMDataStorageProvider provider = CLClientManager.getManager()
                        .getStorageProvider();
                if (provider == null) {
                    return;
                }

                String storageType = provider.getType();
                if (storageType == null) {
                    return;
                }

                CLMessageFile msgFile = (CLMessageFile) msg;

                if (!storageType.equals(msgFile.getStorageType())) {
                    return;
                }

                if (appId.equals(params.getAppId()) && userId.equals(params.getUserId())
                        && !clientId.equals(params.getClientId())) {

                    // Notify that the file cloud store has updated its data.
                    if ("notifyClientChange".equals(action)) {
                        connManager.downloadFiles(msgFile.files());
                    } else if ("notifyClientDelete".equals(action)) {
                        connManager.removeLocalFiles(msgFile.files());
                    }
                }

            }
        } catch (final IBMDataFileException error) {
            // Report the error to the delegate on the UI thread.

            CLClientManager.runOnUiThread(new Runnable() {
                public void run() {
                    // The delegate is read when the runnable runs on the UI thread; if none is set
                    // then, the error is dropped.
                    if (connManager.getDelegate() != null) {
                        connManager.getDelegate().onError(error);
                    }
                }
            });
        }
    }
}
