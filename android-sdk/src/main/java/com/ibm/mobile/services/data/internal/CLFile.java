/*
 * CLFile holds the metadata of one synced file (a path relative to the app directory, timestamps,
 * hash, version, size and content type), plus optional in-memory contents, and converts that
 * metadata to and from JSON. upload, download and remove each first require a connected client
 * manager, then pass this object to the storage dispatcher asynchronously. The dispatcher
 * callbacks copy the server's metadata into this object, write or remove the local copy, and
 * update stored metadata through the ServerConnectionManager. The outcome then goes to the
 * delegate and the caller's callback on the UI thread. Errors thrown before dispatch also reach
 * the callback on the UI thread, and a null callback is skipped in every branch.
 */
package com.ibm.mobile.services.data.internal;

import android.net.Uri;

import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.IBMDataStorageProvider;
import com.ibm.mobile.services.data.internal.nls.ResBundle;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IBM implementation of the IBMDataFile interface. This is also used internally for Metadata operations in SDK.
 */
final class CLFile implements IBMDataFile {

	/**
	 * Used by the constructor whenever it is given a null or empty content type.
	 */
	private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

	static final String IBM_FILE_SCHEME = "omni";
	static final String IBM_FILE_HOST = "IBMSync";
	static final String IBM_FILE_QUERY_VERSION_KEY = "version";
	static final String IBM_FILE_QUERY_VERSION_VALUE = "1";
	static final String IBM_FILE_QUERY_PATH_KEY = "path";

	/**
	 * Timestamps are stored as received; fromJSON leaves a missing key at 0 because optLong
	 * defaults to 0.
	 */
	private long mCreated;
	private long mModified;
	private long mDeleted;
	/**
	 * mPath is relative to the app directory, and mFullPath is resolved from it once in the
	 * constructor, so neither follows a later change of app directory.
	 */
	private final String mPath;
	private final String mFullPath;
	private String mHash;
	private String mVersion;
	/**
	 * Size is kept as a double, as it is read from JSON; a cached download resets it to the byte
	 * length of the contents.
	 */
	private double mSize;
	private String mContentType;
	/**
	 * Stays null until setContents or a download fills it; upload treats null and empty contents
	 * alike as nothing to send.
	 */
	private byte[] mContents;

	/**
	 * Returns null when "path" is absent or resolves outside the app directory; other missing keys
	 * fall back to org.json defaults (0 for numbers, "" for strings), and an empty "contenttype"
	 * then becomes application/octet-stream in the constructor.
	 */
	static CLFile fromJSON(JSONObject jsonObj) {
		String path = jsonObj.optString("path", null);
		if (path == null || !isWithinAppDirectory(path)) {
			return null;
		}
		long created = jsonObj.optLong("created");
		long modified = jsonObj.optLong("modified");
		long deleted = jsonObj.optLong("deleted");
		String hash = jsonObj.optString("hash");
		String version = jsonObj.optString("version");
		double size = jsonObj.optDouble("size", 0);
		String contentType = jsonObj.optString("contenttype");

		return new CLFile(path, created, modified, deleted, hash, version, contentType, size);
	}

	/**
	 * Both paths are canonicalized, so ".." segments are resolved before comparing; for example,
	 * "../other/x" resolves beside the base and fails the check.
	 */
	private static boolean isWithinAppDirectory(String path) {
		try {
			File base = new File(CLClientManager.getManager().getAppDirectory(), ".").getCanonicalFile();
			File target = new File(base, path).getCanonicalFile();
			// Adding the separator to the prefix stops a sibling such as /data/app2 from matching
			// the base /data/app, while the base directory itself is accepted through equals.
			return target.equals(base) || target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException error) {
			// A canonicalization failure counts as outside, so fromJSON rejects the entry.
			return false;
		}
	}

	/**
	 * Strips the app directory prefix plus one separator character; for example, app directory
	 * /data/app and file /data/app/docs/a.txt give docs/a.txt, and a path not containing the app
	 * directory is returned as its full absolute path.
	 */
	static String getPath(File appDirectory, File fullPath) {
		String appDirectoryPath = appDirectory.getAbsolutePath();
		String path = fullPath.getAbsolutePath();
		int index = path.indexOf(appDirectoryPath);
		if (index >= 0) {
			path = path.substring(appDirectoryPath.length() + 1); // remove '/' as well
		}
		return path;
	}

	CLFile(String path, long created, long modified, long deleted, String hash, String version, String contentType, double size) {
		mPath = path;
		mFullPath = new File(CLClientManager.getManager().getAppDirectory(), mPath).getAbsolutePath();
		mCreated = created;
		mModified = modified;
		mDeleted = deleted;
		mHash = hash;
		mVersion = version;
		// Only the constructor applies this fallback; setContentType below rejects null but
		// accepts an empty string as is.
		mContentType = contentType == null || contentType.isEmpty() ? DEFAULT_CONTENT_TYPE : contentType;
		mSize = size;
	}

	/**
	 * Builds the identifier from the connection's user id and app id, the storage provider's type
	 * and this file's relative path.
	 */
	@Override
	public String getIdentifier() {
		ConnectionParams params = CLClientManager.getParams();
		String userId = null;
		try {
			// The user id is percent-encoded here because the authority is set with
			// encodedAuthority, which would not encode it again; on UnsupportedEncodingException
			// the raw id is used.
			userId = URLEncoder.encode(params.getUserId(), "UTF-8");
		} catch (UnsupportedEncodingException error) {
			userId = params.getUserId();
		}
		String host = null;
		try {
			host = URLEncoder.encode(IBM_FILE_HOST, "UTF-8");
		} catch (UnsupportedEncodingException error) {
			host = IBM_FILE_HOST;
		}
		IBMDataStorageProvider storage = CLClientManager.getManager().getStorageProvider();
		Uri.Builder builder = Uri.EMPTY.buildUpon();
		builder.scheme(IBM_FILE_SCHEME);
		builder.encodedAuthority(new StringBuffer(userId).append("@").append(host).toString());
		// appendPath and appendQueryParameter encode their own arguments, so the app id, storage
		// type and path need no manual encoding.
		builder.appendPath(params.getAppId());
		builder.appendPath(storage.getType());
		builder.appendQueryParameter(IBM_FILE_QUERY_VERSION_KEY, IBM_FILE_QUERY_VERSION_VALUE);
		builder.appendQueryParameter(IBM_FILE_QUERY_PATH_KEY, getPath());
		return builder.build().toString();
	}

	@Override
	public String getFullPath() {
		return mFullPath;
	}

	@Override
	public String getPath() {
		return mPath;
	}

	@Override
	public long getCreated() {
		return mCreated;
	}

	void setCreated(long created) {
		mCreated = created;
	}

	@Override
	public long getModified() {
		return mModified;
	}

	void setModified(long modified) {
		mModified = modified;
	}

	@Override
	public long getDeleted() {
		return mDeleted;
	}

	void setDeleted(long deleted) {
		mDeleted = deleted;
	}

	@Override
	public String getHash() {
		return mHash;
	}

	void setHash(String hash) {
		mHash = hash;
	}

	@Override
	public String getVersion() {
		return mVersion;
	}

	void setVersion(String version) {
		mVersion = version;
	}

	@Override
	public double getSize() {
		return mSize;
	}

	void setSize(double size) {
		mSize = size;
	}

	@Override
	public String getContentType() {
		return mContentType;
	}

	/**
	 * A null content type is refused so that toJSON and uploads always carry one.
	 */
	@Override
	public void setContentType(String contentType) {
		if (contentType == null) {
			throw new IllegalArgumentException("contentType=null");
		}
		mContentType = contentType;
	}

	@Override
	public byte[] getContents() throws IBMDataFileException {
		return mContents;
	}

	void setContents(byte[] contents) {
		mContents = contents;
	}

	/**
	 * Writes the same keys fromJSON reads, so metadata round-trips; contents are never serialized.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("path", getPath());
		jsonObj.put("created", getCreated());
		jsonObj.put("modified", getModified());
		jsonObj.put("deleted", getDeleted());
		jsonObj.put("hash", getHash());
		jsonObj.put("version", getVersion());
		jsonObj.put("size", getSize());
		jsonObj.put("contenttype", getContentType());
		return jsonObj;
	}

	/**
	 * Sends mContents to the server, then mirrors the result locally: the local file is written,
	 * metadata is stored and the delegate hears of a create or an update.
	 */
	@Override
	public void upload(final IBMDataFileCallback callback) {
		try {
			CLClientManager mgr = CLClientManager.getManager();
			// Thrown inside the try so the catch at the end reports it through callback.onError on
			// the UI thread.
			if (false == mgr.connected()) {
				throw new IBMDataFileException("com.ibm.cloud.file", ResBundle.getString(1));
			}

			// Empty or missing contents end the call with onNotFound and no network request.
			if (mContents == null || mContents.length == 0) {
				CLClientManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onNotFound(CLFile.this);
						}
					}
				});
				return;
			}

			CLStorageDispatcher dispatcher = CLClientManager.getStorageDispatcher();
			dispatcher.uploadFileAsync(this, new CLStorageDispatcher.IFileUploadCallback() {
				@Override
				public void onSuccess(IBMDataFile file) {
					try {
						// Server-reported metadata replaces the local values; mPath and mFullPath
						// are final and keep their values.
						mCreated = file.getCreated();
						mModified = file.getModified();
						mDeleted = file.getDeleted();
						mHash = file.getHash();
						mVersion = file.getVersion();
						mSize = file.getSize();
						mContentType = file.getContentType();

						// Single-element arrays let the UI-thread Runnable read values set here;
						// exactly one of the two gets filled.
						final String[] createFiles = new String[1];
						final String[] updateFiles = new String[1];
						// On upload, the bytes written to disk are this object's own contents, not
						// those of the returned file.
						byte[] contents = getContents();
						CLFileManager mgr = CLClientManager.getFileManager();
						File f = new File(mgr.getAppDirectory(), file.getPath());
						// Existence is checked before writeFile so that the create-versus-update
						// choice reflects the state before the write.
						boolean exists = f.exists();
						mgr.writeFile(contents, f);
						final ServerConnectionManager scm = CLClientManager.getServerConnectionManager();
						// Records the server's metadata for this file alongside the local copy.
						scm.setMetadatas(Arrays.asList(new IBMDataFile[] { file }));
						if (exists) {
							updateFiles[0] = f.getAbsolutePath();
						}
						else {
							createFiles[0] = f.getAbsolutePath();
						}

						CLClientManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (scm.getDelegate() != null) {
									if (createFiles[0] != null) {
										scm.getDelegate().onFilesCreated(createFiles);
									}
									if (updateFiles[0] != null) {
										scm.getDelegate().onFilesUpdated(updateFiles);
									}
								}
								if (callback != null) {
									callback.onResult(CLFile.this);
								}
							}
						});
					}
					catch (IBMDataFileException error) {
						CLClientManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onError(CLFile.this, error);
								}
							}
						});
					}
				}

				@Override
				public void onError(IBMDataFileException error) {
					CLClientManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (callback != null) {
								callback.onError(CLFile.this, error);
							}
						}
					});
				}
			});
		}
		catch (IBMDataFileException error) {
			CLClientManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onError(CLFile.this, error);
					}
				}
			});
		}
	}

	/**
	 * With the cached-if-exists policy, a local copy is served without contacting the server; in
	 * any other case, or when no local copy is found, the file is fetched through the dispatcher.
	 */
	@Override
	public void download(IBMDataFile.IBMDATAFILE_REQUEST_POLICY policy, final IBMDataFileCallback callback) {
		try {
			CLClientManager mgr = CLClientManager.getManager();
			if (false == mgr.connected()) {
				throw new IBMDataFileException("com.ibm.cloud.file", ResBundle.getString(1));
			}

			if (IBMDataFile.IBMDATAFILE_REQUEST_POLICY.IBMDataFileRequestReturnCachedIfExists == policy) {
				CLFileManager fileManager = CLClientManager.getFileManager();
				CLFile file = fileManager.getFileMetaDataAndContents(new File(getFullPath()));
				if (file != null) {
					mHash = file.getHash();
					mContents = file.getContents();
					// Size is recomputed from the cached bytes, for example 2048 bytes give
					// 2048.0, and null contents give 0.
					mSize = mContents != null ? mContents.length : 0;
					mContentType = file.getContentType();

					CLClientManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (callback != null) {
								callback.onResult(CLFile.this);
							}
						}
					});
					return;
				}
			}

			CLStorageDispatcher dispatcher = CLClientManager.getStorageDispatcher();
			dispatcher.downloadFileAsync(this, new CLStorageDispatcher.IFileCallback() {

				@Override
				public void onSuccess(IBMDataFile file) {
					try {

						mCreated = file.getCreated();
						mModified = file.getModified();
						mDeleted = file.getDeleted();
						mHash = file.getHash();
						// Unlike upload, download takes the contents from the dispatcher's result
						// and also keeps them in this object.
						mContents = file.getContents();
						mVersion = file.getVersion();
						mSize = file.getSize();
						mContentType = file.getContentType();

						final String[] createFiles = new String[1];
						final String[] updateFiles = new String[1];
						// The bytes written locally are read from the returned file, cast to
						// CLFile.
						byte[] contents = ((CLFile) file).getContents();
						CLFileManager mgr = CLClientManager.getFileManager();
						File f = new File(mgr.getAppDirectory(), file.getPath());
						boolean exists = f.exists();
						mgr.writeFile(contents, f);
						final ServerConnectionManager scm = CLClientManager.getServerConnectionManager();
						scm.setMetadatas(Arrays.asList(new IBMDataFile[] { file }));
						if (exists) {
							updateFiles[0] = f.getAbsolutePath();
						}
						else {
							createFiles[0] = f.getAbsolutePath();
						}

						CLClientManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (scm.getDelegate() != null) {
									if (createFiles[0] != null) {
										scm.getDelegate().onFilesCreated(createFiles);
									}
									if (updateFiles[0] != null) {
										scm.getDelegate().onFilesUpdated(updateFiles);
									}
								}
								if (callback != null) {
									callback.onResult(CLFile.this);
								}
							}
						});
					}
					catch (IBMDataFileException error) {
						CLClientManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onError(CLFile.this, error);
								}
							}
						});
					}
				}

				@Override
				public void onError(IBMDataFileException error) {
					CLClientManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (callback != null) {
								callback.onError(CLFile.this, error);
							}
						}
					});
				}

				// The server no longer has the file: a regular local file is removed through
				// removeLocalFiles, otherwise only its stored metadata is dropped, and the caller
				// then gets onNotFound.
				@Override
				public void onNotFound(IBMDataFile file) {
					try {
						ServerConnectionManager scm = CLClientManager.getServerConnectionManager();
						CLFileManager mgr = CLClientManager.getFileManager();
						File f = new File(mgr.getAppDirectory(), file.getPath());
						if (f.exists() && !f.isDirectory()) {
							scm.removeLocalFiles(Arrays.asList(new IBMDataFile[] { file }));
						}
						else {
							scm.removeMetadatas(Arrays.asList(new IBMDataFile[] { file }));
						}
						CLClientManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onNotFound(CLFile.this);
								}
							}
						});
					}
					catch (IBMDataFileException error) {
						CLClientManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onError(CLFile.this, error);
								}
							}
						});
					}
				}
			});
		}
		catch (IBMDataFileException error) {
			CLClientManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onError(CLFile.this, error);
					}
				}
			});
		}
	}

	/**
	 * Deletes the file on the server, then clears the local copy or metadata in the same way as
	 * download's not-found path.
	 */
	@Override
	public void remove(final IBMDataFileCallback callback) {
		try {
			CLClientManager mgr = CLClientManager.getManager();
			if (false == mgr.connected()) {
				throw new IBMDataFileException("com.ibm.cloud.file", ResBundle.getString(1));
			}

			CLStorageDispatcher dispatcher = CLClientManager.getStorageDispatcher();
			dispatcher.deleteFileAsync(this, new CLStorageDispatcher.IFileCallback() {
				@Override
				public void onSuccess(IBMDataFile file) {
					// The success and not-found paths do the same local cleanup; they differ only
					// in whether the caller receives onResult or onNotFound.
					try {
						ServerConnectionManager scm = CLClientManager.getServerConnectionManager();
						CLFileManager mgr = CLClientManager.getFileManager();
						File f = new File(mgr.getAppDirectory(), file.getPath());
						if (f.exists() && !f.isDirectory()) {
							scm.removeLocalFiles(Arrays.asList(new IBMDataFile[] { file }));
						}
						else {
							scm.removeMetadatas(Arrays.asList(new IBMDataFile[] { file }));
						}
						CLClientManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onResult(CLFile.this);
								}
							}
						});
					}
					catch (IBMDataFileException error) {
						CLClientManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onError(CLFile.this, error);
								}
							}
						});
					}
				}

				@Override
				public void onError(IBMDataFileException error) {
					CLClientManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (callback != null) {
								callback.onError(CLFile.this, error);
							}
						}
					});
				}

				@Override
				public void onNotFound(IBMDataFile file) {
					try {
						ServerConnectionManager scm = CLClientManager.getServerConnectionManager();
						CLFileManager mgr = CLClientManager.getFileManager();
						File f = new File(mgr.getAppDirectory(), file.getPath());
						if (f.exists() && !f.isDirectory()) {
							scm.removeLocalFiles(Arrays.asList(new IBMDataFile[] { file }));
						}
						else {
							scm.removeMetadatas(Arrays.asList(new IBMDataFile[] { file }));
						}
						CLClientManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onNotFound(CLFile.this);
								}
							}
						});
					}
					catch (IBMDataFileException error) {
						CLClientManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onError(CLFile.this, error);
								}
							}
						});
					}
				}
			});
		}
		catch (IBMDataFileException error) {
			CLClientManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onError(CLFile.this, error);
					}
				}
			});
		}
	}
}
