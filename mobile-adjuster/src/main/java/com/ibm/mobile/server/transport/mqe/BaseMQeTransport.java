/*
 * Connects an application messaging layer to an MQe queue manager. Outgoing envelopes wait in an
 * in-memory list until a worker thread puts them on the queue manager and queue each one names.
 * Messages that arrive on the local request and reply queues are browsed, passed to every
 * registered transport listener and then removed. start() must run first: it builds startup fields
 * from built-in aliases plus the INI file, opens the shared queue manager, and defines queues and
 * a server connection through admin messages that each wait for a matching reply. The pending list
 * and the listener list are shared between callers and the worker, with updates synchronized on
 * this instance.
 */
package com.ibm.mobile.server.transport.mqe;

import com.ibm.mobile.adjuster.mqe.MQeQM;
import com.ibm.mobile.server.messages.base.IMessage;
import com.ibm.mobile.server.messages.base.IMessageEnvelope;
import com.ibm.mobile.server.transport.ITransport;
import com.ibm.mobile.server.transport.ITransportListener;
import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeEnumeration;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMessageEvent;
import com.ibm.mqe.MQeMessageListenerInterface;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeQueueManagerConfigure;
import com.ibm.mqe.administration.MQeCommunicationsListenerAdminMsg;
import com.ibm.mqe.administration.MQeConnectionAdminMsg;
import com.ibm.mqe.administration.MQeHomeServerQueueAdminMsg;
import com.ibm.mqe.administration.MQeQueueAdminMsg;
import com.ibm.mqe.administration.MQeQueueManagerAdminMsg;
import com.ibm.mqe.administration.MQeRemoteQueueAdminMsg;

import java.io.File;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * @see ITransport
 */
public abstract class BaseMQeTransport extends MQe implements ITransport, MQeMessageListenerInterface {
    /**
     * When true, most steps write DEBUG lines through log; failures and exceptions are logged
     * whether or not it is set.
     */
    protected boolean debug = false;
    
    /**
     * Destination for log(); it starts as standard output and can only be replaced by overriding
     * getLogger().
     */
    private PrintStream logger = System.out;

    /**
     * Assigned by open() from the shared MQeQM object and set back to null if opening fails; every
     * put, get, browse and admin request goes through it, so none of them can run before open()
     * succeeds.
     */
    protected MQeQueueManager queueManager = null;
    
    /**
     * Set first from getDefaultQueueManagerName() and then overwritten in open() with the name the
     * started queue manager reports; monitoring and all queue definitions use the overwritten
     * value.
     */
    protected String localQMgrName;
    /**
     * Built by setLocalQMgrName and read by open(); it holds the Alias, QueueManager and Registry
     * sections.
     */
    protected MQeFields initFields;
    
    /**
     * Filled in startUp from the abstract getters; the same two names are used for the local queue
     * definitions and for the remote ones on the server queue manager.
     */
    protected String requestQ;
    protected String replyQ;
    /**
     * Name of the home server queue that performInitialConfiguration defines against the server
     * queue manager.
     */
    protected String hsqName = "SFQ1";
    
    /**
     * Loop condition of the worker thread; set true only at the end of startUp and false by
     * stop(), and the worker checks it once per pass.
     */
    protected boolean running = false;
    /**
     * Created and started by start(); it is the only consumer of the pending list.
     */
    protected Thread workerThread = null;
    /**
     * FIFO of IMessageEnvelope objects: addPendingMsg appends at the end and the worker removes
     * index 0.
     */
    protected Vector msgQueue = new Vector();
    
    // Instance variables for defaults to be overridden by the derived classes
    
    protected String Default_EventLog          = "examples.log.LogToDiskFile";
    /**
     * Class names written into the Alias section by buildQmgrStartupParms, each under the key that
     * matches its suffix. A subclass can change them in initialize(), because start() calls
     * initialize() before startUp builds that section.
     */
    protected String Default_Network           = "com.ibm.mqe.adapters.MQeTcpipHttpAdapter";
    protected String Default_FastNetwork       = "com.ibm.mqe.adapters.MQeTcpipHistoryAdapter";
    protected String Default_QueueManager      = "com.ibm.mqe.MQeQueueManager";
    protected String Default_Trace             = "com.ibm.eswe.sample.transport.mqe.MQeTrace";
    protected String Default_MsgLog            = "com.ibm.mqe.adapters.MQeDiskFieldsAdapter";
    protected String Default_FileRegistry      = "com.ibm.mqe.registry.MQeFileSession";
    protected String Default_PrivateRegistry   = "com.ibm.mqe.registry.MQepublicSession";
    protected String Default_DefaultChannel    = "com.ibm.mqe.MQeChannel";
    protected String Default_DefaultTransporter = "com.ibm.mqe.MQeTransporter";
    protected String Default_ChannelAttrRules  = "com.ibm.mqe.MQeAttributeRule";
    protected String Default_AttributeKey_1    = "com.ibm.mqe.MQeKey";
    protected String Default_AttributeKey_2    = "com.ibm.mqe.attributes.MQeSharedKey";
    protected int Default_MaxChannels          = 0;
    protected String Default_LocalRegType      = "com.ibm.mqe.registry.MQeFileSession";
    /**
     * Rules class that a server sets on its queue manager: it triggers transmission every few seconds.
     */
    protected String Default_qmgrRules         = "com.ibm.mobile.server.transport.mqe.QueueManagerRules";
    
    /**
     * Key of the alias section inside initFields; processAlias only acts when the fields contain
     * it.
     */
    protected String Section_Alias           = "Alias";
    
    //Timeout used when waiting for admin replies
    protected int waitFor = 10000;
    
    //Initial defined server address
    protected String serverAddress = null;
    
    /**
     * Every arriving message is handed to these in registration order; duplicates are not
     * filtered, so a listener added twice receives each message twice.
     */
    protected Vector transportListeners = new Vector(20);
    
    /**
     * Static, so every instance obtains its queue manager and its INI configuration from this one
     * object.
     */
    protected static MQeQM mqeqm = new MQeQM();

    /**
     * @see com.ibm.mobile.server.transport.ITransport#start()
     */
    public void start() throws Exception
    {
        // initialize() runs before startUp so subclasses can adjust defaults before the startup
        // fields are built; if startUp throws, start() throws before any thread is created.
        initialize();
        startUp();
        workerThread = createThread();
        workerThread.start();
    }

    /**
     * @see com.ibm.mobile.server.transport.ITransport#stop()
     */
    public void stop()
    {
        // Only clears the running flag: the worker ends after its current pass, while the queue
        // manager stays open and the message listeners stay registered.
        setRunning(false);
    }
    
    /**
     * @see com.ibm.mobile.server.transport.ITransport#setServer(java.lang.String, java.lang.String)
     */
    public void setServer(String server, String port)
    {
        serverAddress = new StringBuffer("Network://").append(server).
        append(":").append(port).toString();
    }
    
    /**
     * @see com.ibm.mobile.server.transport.ITransport#setServer(java.lang.String)
     */
    public void setServer(String serverAndPort)
    {
        // Stored verbatim, so the caller supplies the complete adapter string; like the
        // two-argument form it only takes effect if called before start(), because the connection
        // is defined during startUp.
        serverAddress = serverAndPort;
    }
    
    public String getServer()
    {
        // Returns an empty string rather than null while no server has been set.
        if (serverAddress != null) return serverAddress;
        else return "";
    }
    
    /**
     * @see com.ibm.mobile.server.transport.ITransport#send(IMessageEnvelope)
     */
    public void send(IMessageEnvelope aMsgEnvelope)
    {
        // Nothing is transmitted here: the envelope is queued for the worker and this returns at
        // once, so send failures appear only in the worker's log.
        addPendingMsg(aMsgEnvelope);
    }

    /**
     * @see com.ibm.mobile.server.transport.ITransport#addTransportListener(ITransportListener)
     */
    public void addTransportListener(ITransportListener aListener)
    {
        Vector listeners = getTransportListeners();
        // Uses the same lock as addPendingMsg.
        synchronized(this)
        {
            listeners.addElement(aListener);        
        }
    }
    
    /**
     * @see com.ibm.mobile.server.transport.ITransport#isBusy()
     */
    public boolean isBusy()
    {
        // check if the pending message queue is not empty
        return !getPendingMsgs().isEmpty();
    }
    
    /**
     * Order matters: queue names and the queue manager name first, because setLocalQMgrName builds
     * the initFields that open() needs, and open() must succeed before any admin message can be
     * put.
     */
    protected void startUp() throws Exception {

        requestQ = getRequestQueueName();
        replyQ = getReplyQueueName();
        // Throws when the subclass returns null or an empty name, which aborts start() before
        // anything is opened.
        setLocalQMgrName(getDefaultQueueManagerName());
        
        open();
        performInitialConfiguration();

        // Start monitoring queues only when in running mode
        monitorQueue(localQMgrName, requestQ);
        // Monitoring both queues registers this object as their message listener and also drains
        // any messages already on them; it comes after performInitialConfiguration so both queues
        // exist.
        monitorQueue(localQMgrName, replyQ);

        // Set last, so if any earlier step throws, start() fails and the worker thread is never
        // started.
        setRunning(true);
    }
    
    protected Thread createThread()
    {
        // The worker sends each envelope to its own target queue manager and queue, so the server's replies go
        // to the queue manager that asked.
        return new MessageSenderThread(this, "Transport Thread");
    }

    /**
     * Aliases are registered before the queue manager is obtained, so the class names in the Alias
     * section are known when it starts. localQMgrName is then replaced with the name the queue
     * manager reports. Any failure clears queueManager and is rethrown to startUp.
     */
    protected void open() throws Exception 
    {
        //open a connection to the MQ Everyplace
        if(debug)
            log(new StringBuffer("DEBUG -- ..Open a connection to the MQe queue manager: ").append(localQMgrName).toString());

        try 
        {
            // Dumps every startup field, one per line, only in debug mode.
            if(debug)
                log(initFields.dumpToString("#0 \t #1\t #2\r\n"));
            
            //register the alias
            processAlias(initFields);
            
            // Runs before the queue manager is obtained, so an override cannot use queueManager
            // here.
            processChannelManager(initFields);
            
            //start the queue manager
            queueManager = mqeqm.getQueueManager();
            localQMgrName = queueManager.getName();
            
            // Runs after queueManager is set, so an override may call createListener, which needs
            // it.
            processListener(initFields);

            if(debug)
                log(new StringBuffer("DEBUG -- ..Started queue manager: ").
                                    append(localQMgrName).toString());

        } 
        catch (Exception ex) 
        {
            log(new StringBuffer("DEBUG -- ..Failed to open a connection to the MQe queue manager: ").append(ex).toString());
            // Cleared so no later call uses a partly opened queue manager; the exception is still
            // thrown on.
            queueManager = null;
            throw ex;
        }

    }
    
    /**
     * Empty hook called first by start(); subclasses can override defaults here.
     */
    protected void initialize()
    {        
    }
    
    /**
     * Defines the queue manager getDefaultQueueManagerName() in the registry folder getFileDir(),
     * unless an earlier start did, and opens it in place of the one that MQeQM opened, so that the
     * next open() takes it.
     */
    protected void createLocalQueueManager() throws Exception
    {
        String qmgrName = getDefaultQueueManagerName();
        if(debug)
            log(new StringBuffer("DEBUG -- ..Create queue manager ").append(qmgrName).append(" in ").append(getFileDir()).toString());

        // Closing it leaves no default queue manager, so the one opened below becomes the default.
        if (queueManager != null)
            queueManager.close();
        MQeQueueManagerConfigure qmConfig = null;
        try
        {
            qmConfig = getLocalQueueManagerConfigure();
            qmConfig.defineQueueManager();
            qmConfig.defineDefaultAdminQueue();
            qmConfig.defineDefaultAdminReplyQueue();
            qmConfig.defineDefaultDeadLetterQueue();
            qmConfig.defineDefaultSystemQueue();
        }
        catch (MQeException e)
        {
            // Code 103 (QMgr_AlreadyExists): it is only opened.
            if (e.getCode() != 103)
                throw e;
        }
        finally
        {
            if (qmConfig != null)
                qmConfig.close();
        }
        new MQeQueueManager(qmgrName, getFileDir());
        mqeqm = new MQeQM();
    }

    /**
     * Closes the queue manager that createLocalQueueManager defined and deletes it, queues and all.
     */
    protected void deleteLocalQueueManager()
    {
        try
        {
            if (queueManager != null)
                queueManager.close();
            queueManager = null;
            getLocalQueueManagerConfigure().deleteQueueManager();
        }
        catch (Exception e)
        {
            log(new StringBuffer("DEBUG -- ..Failed to delete the queue manager: ").append(e).toString());
        }
    }

    protected MQeQueueManagerConfigure getLocalQueueManagerConfigure() throws Exception
    {
        String qmgrName = getDefaultQueueManagerName();
        MQeFields qmgrFields = new MQeFields();
        qmgrFields.putAscii("Name", qmgrName);
        MQeFields regFields = new MQeFields();
        regFields.putAscii("DirName", getFileDir());
        MQeFields parms = new MQeFields();
        parms.putFields("QueueManager", qmgrFields);
        parms.putFields("Registry", regFields);
        return new MQeQueueManagerConfigure(parms, Default_MsgLog + ":" +
                new File(new File(getFileDir(), qmgrName), "QueueStore").getPath());
    }

    /**
     * Registry folder of the queue manager that createLocalQueueManager defines.
     */
    protected String getFileDir()
    {
        return MQeQM.getRegistryLocation();
    }

    /**
     * Method to perform the initial configuration of the queue manager
     */
    public void performInitialConfiguration() throws Exception {
        
        //Create queues - request/reply
        if(debug) log("DEBUG -- Creating Request Queue");
        // Every definition targets localQMgrName. Each step throws on a failed admin reply unless
        // the reply says the object already exists, so a restart against an existing registry
        // still gets through all five steps.
        createLocalQueueDef(localQMgrName, requestQ, false);
        if(debug) log("DEBUG -- Creating Reply Queue");
        createLocalQueueDef(localQMgrName, replyQ, false);
        
        //Create the connection to the server queue manager
        if(debug) log("DEBUG -- Creating Connection");
        // The connection is named after the server queue manager and uses serverAddress as its
        // adapter string with null parameters and options; serverAddress is still null if
        // setServer was never called.
        createConnectionDef(localQMgrName, getServerQueueManagerName(), serverAddress, null ,null);
        
        //Create Home Server Queue
        if(debug) log("DEBUG -- Creating Home Server Queue");
        // Poll time 0L is passed through as the "qti" field of the home server queue definition.
        createHomeServerQueueDef(localQMgrName, getServerQueueManagerName(), hsqName,
                                 0L);

        //Create Remote Queues on the server queue manager - request/reply
        if(debug) log("DEBUG -- Creating remote Request");
        // Defines the request and reply queues as remote queues owned by the server queue manager,
        // which is where the client's requests are addressed.
        createRemoteQueueDef(localQMgrName, getServerQueueManagerName(), requestQ, false);
        if(debug) log("DEBUG -- Creating remote Reply Queue");
        createRemoteQueueDef(localQMgrName, getServerQueueManagerName(), replyQ, false);
        
    }
    
    /**
     * Create a connection definition for this queue manager
     * @param onQMgr
     * @param name
     * @param adapter
     * @param parms
     * @param options
     * @throws Exception
     */
    public void createConnectionDef(String onQMgr, String name, String adapter, String parms,
                                     String options) throws Exception 
    {
        // The connection refers to the "DefaultChannel" alias key that buildQmgrStartupParms
        // registers.
        if(debug)
            log(new StringBuffer("DEBUG -- ..Setup an admin message to add connection to ").
                         append(name).append(" from ").append(onQMgr).toString());

        MQeConnectionAdminMsg msg = new MQeConnectionAdminMsg();
        // Priming comes first because it sets the target queue manager and the unique value that
        // processAdminMsg later uses to match the reply.
        primeAdminMsg(onQMgr, msg);

        msg.setName(name);
        msg.create(adapter, parms, options, "DefaultChannel", new StringBuffer("Route to: ").append(name).toString());

        // Blocks for up to waitFor while the reply is awaited and throws on no reply or on a
        // failure other than an already-existing object.
        processAdminMsg(onQMgr, msg);
        if(debug)
            log("DEBUG -- ..Add connection Successful");
    }

    /**
     * @param msg
     * @param qMgrName
     * @param qName
     */
    public void processMsg(MQeMsgObject msg, String qMgrName, String qName) 
    {

        // Delivers the message to every listener and then removes it from the queue by its UID
        // fields. The two steps are in separate try blocks, so the message is removed even if a
        // listener throws.
        if(debug)
            log(new StringBuffer("DEBUG -- Process a new request message that has arrived on ").
                              append(qMgrName).append("/").append(qName).toString());

        try 
        {
            //send the message to each transport listener
            Vector listeners = getTransportListeners();
            // If a listener throws, or msg is not an IMessage, the later listeners do not receive
            // this message.
            Enumeration enumeration = listeners.elements();
            
            while (enumeration.hasMoreElements())
            {
                //get a reference to the current transport listener
                ITransportListener listener = (ITransportListener) enumeration.nextElement();
                
                //send the message to this transport listener
                listener.messageArrived((IMessage)msg);                        
            }
        } 
        catch (Exception e) 
        {
            log(new StringBuffer("DEBUG -- processMsg() failed to send a reply message: ").append(e).toString());
            e.printStackTrace();
        }
    
        //remove the processed message from the queue
        try
        {
            // getMessage delegates to getSecureMessage, which catches its own exceptions and
            // returns null, so this catch only sees exceptions raised while reading the UID
            // fields.
            getMessage(qMgrName, qName, msg.getMsgUIDFields());
        }
        catch (Exception e)
        {
             log(new StringBuffer("DEBUG -- Failed to remove the request message from the queue: ").append(e).toString());
        }
    }
    
    /**
     * Set up a monitor on the queue
     * @param queueManagerName
     * @param queueName
     */
    public void monitorQueue(String queueManagerName, String queueName) 
    {
        try 
        {
            // A listener is only registered when the name equals the running queue manager's name;
            // for any other queue manager only the one-time drain below happens.
            if (queueManager.getName().equals(queueManagerName)) 
            {
                //Register this object as a message listener on the queue
                queueManager.addMessageListener(this, queueName, null);
            
                if(debug)
                    log(new StringBuffer("DEBUG -- Started queue monitor for queue: ").
                                append(queueName).toString());
            }
            
            if(debug)
                log(new StringBuffer("DEBUG -- Process any messages currently on queue: ").
                            append(queueName).toString());
            
            // A null match processes every message currently on the queue, delivering and removing
            // each one.
            processMessages(queueManagerName, queueName, null);
            
            if(debug)
                log(new StringBuffer("DEBUG -- Displayed messages on queue: ").
                            append(queueName).toString());

        } 
        catch (Exception e) 
        {
            // Errors are logged and not rethrown, so startUp continues even if monitoring a queue
            // fails.
            log(new StringBuffer("EXCEPTION -- Error browsing queue: ").
                    append(queueName).append(" ").append(e.toString()).toString());
        }
    }
    
    /**
      * messageArrived call-back has been invoked, by MQ Everyplace, to indicate a message has arrived
      * @param e
      * @see MQeMessageListenerInterface#messageArrived(MQeMessageEvent)
      */
    public void messageArrived(MQeMessageEvent e) 
    {
        try 
        {
            if(debug)
            {
                log(new StringBuffer("DEBUG -- Message arrived from: ").append(e.getQueueManagerName()).append("/").
                        append(e.getQueueName()).append(": ").append(e.toString()).toString());
            }
        
            //The MessageArrived event provides the MQeFields of the
            // message that has caused the Queue change.  This can then
            // be used to find and recover the associated message.
            MQeFields match = e.getMsgFields(); 
            
            // The event's fields narrow the browse to the message that triggered it, so only that
            // message is delivered and removed.
            processMessages(e.getQueueManagerName(), e.getQueueName(), match);
        } 
        catch (Exception ex) 
        {
            // Exceptions are logged here rather than propagated back into the MQe callback.
            log(new StringBuffer("DEBUG -- MessageArrived: ").append(ex).toString());
        }
    }

    /**
     * Delete all messages from the specified queue
     * @param queueManagerName
     * @param queueName
     */
    public void emptyQueue(String queueManagerName, String queueName) 
    {
        try {
            // Each browsed record is used as the match for deleteMessage. On an error the loop
            // stops, and records already deleted stay deleted.
            MQeEnumeration recs =
                queueManager.browseMessages(queueManagerName, queueName, null, null, true);
            int count = 0;
            while (recs.hasMoreElements()) {
                MQeFields match = (MQeFields) recs.nextElement();
                queueManager.deleteMessage(queueManagerName, queueName, match);
                count++;
            }
            
            if(debug)
                log(new StringBuffer("DEBUG -- Queue: ").append(queueManagerName).append(":").append(queueName).
                            append(" emptied of ").append(count).append(" items").toString());

        } 
        catch (Exception e) 
        {
            log(new StringBuffer("DEBUG -- Empty queue").append(queueManagerName).append(":").append(queueName).
                        append(" failed:").append(e).toString());
        }
    }
    
    /**
     * Method to create a listener
     * @param listenerName
     * @param commsAdapter
     * @param port
     * @throws Exception
     */
    public void createListener(String listenerName, String commsAdapter, int port) throws Exception 
    {
        //Create a communications adapter listener
        String listenAdapter;
        int listenPort;
        
        // Two admin requests are sent in order, create and then start, each waiting for its reply;
        // if the create reply reports a failure, an exception is thrown and the start request is
        // never sent.
        MQeCommunicationsListenerAdminMsg msg = new MQeCommunicationsListenerAdminMsg();
        primeAdminMsg(queueManager.getName(),msg);
        //Use the adapter and port passed in for the new listener
        listenAdapter = commsAdapter;
        listenPort = port;
        
        msg.setName(listenerName);
        msg.create(listenAdapter, listenPort);
        processAdminMsg(queueManager.getName(), msg);
        
       if(debug)
            log(new StringBuffer("DEBUG -- Listener ").append(listenerName).
                        append(" created on port ").append(listenPort).toString());
        
        //Start the new listener
        msg = new MQeCommunicationsListenerAdminMsg();
        // A fresh message is needed so it gets its own unique value and reply match.
        primeAdminMsg(queueManager.getName(),msg);
        msg.setName(listenerName);
        msg.start();
        processAdminMsg(queueManager.getName(), msg);
        
        if(debug)
            log(new StringBuffer("DEBUG -- Listener ").append(listenerName).
                        append(" has been created and started").toString());
    }

    /**
     * @param onQMgr
     * @param q
     * @param sync
     */
    public void createLocalQueueDef(String onQMgr, String q, boolean sync) throws Exception 
    {
        if(debug)
            log(new StringBuffer("DEBUG -- ..Setup an admin message to create local queue ").
                        append(q).append(" on ").append(onQMgr).toString());

        MQeQueueAdminMsg msg = new MQeQueueAdminMsg();
        MQeFields parms = new MQeFields();

        // The queue is created on onQMgr, which need not be the local queue manager.
        primeAdminMsg(onQMgr, msg);

        msg.setName(q);

        parms.putUnicode("qd", new StringBuffer("Queue ").append(q).append(" on queue manager ").append(localQMgrName).toString());
        // sync selects byte 2, otherwise 1; every call in this class passes false, so the value
        // sent is 1.
        parms.putByte("qm", sync ? (byte) 2 : (byte) 1);
        msg.create(parms);
        processAdminMsg(onQMgr, msg);
        if(debug)
            log("DEBUG -- ..Queue creation Successful");
    }

    public void processAlias(MQeFields sections) throws Exception 
    {
        // Without an Alias section nothing is registered and no exception is raised.
        if (sections.contains(Section_Alias)) 
        {
            MQeFields section = sections.getFields(Section_Alias);
            Enumeration keys = section.fields();

            while (keys.hasMoreElements()) 
            {
                String key = (String) keys.nextElement();
                // Values are trimmed before registration; for example the key "Network" is
                // registered to the class name held in Default_Network.
                MQe.alias(key, section.getAscii(key).trim());
            }
        } 
    }
    
    public void createRemoteQueueDef(String onQMgr, String qm, String q, boolean sync) throws Exception 
    {
        if(debug)
            log(new StringBuffer("DEBUG -- ..Setup an admin message to create remote queue ").
                        append(qm).append(":").append(q).append(" on QM ").append(onQMgr).toString());

        MQeRemoteQueueAdminMsg msg = new MQeRemoteQueueAdminMsg();
        MQeFields parms = new MQeFields();

        primeAdminMsg(onQMgr, msg);

        // Named by the pair of owning queue manager and queue, and the description names qm rather
        // than onQMgr.
        msg.setName(qm, q);

        parms.putUnicode("qd", new StringBuffer("Queue ").append(q).append(" on queue manager ").append(qm).toString());

        parms.putByte("qm", sync ? (byte) 2 : (byte) 1);
        msg.create(parms);
        processAdminMsg(onQMgr, msg);
        if(debug)
            log("DEBUG -- ..Queue creation Successful");
    }

    /**
     * @param onQMgr
     * @param parms
     */
    public void updateLocalQueueManager(String onQMgr, MQeFields parms) throws Exception 
    {
        if(debug)
            log(new StringBuffer("DEBUG -- ..Setup an admin message to update queue manager").append(localQMgrName).toString());

        MQeQueueManagerAdminMsg msg = new MQeQueueManagerAdminMsg();

        primeAdminMsg(onQMgr, msg);

        // The queue manager both receives and is named by onQMgr, and parms is passed to update as
        // given.
        msg.setName(onQMgr);
        
        msg.update(parms);
        processAdminMsg(onQMgr, msg);
        
        if(debug)
            log("DEBUG -- ..Queue manager update Successful");
    }

    /**
     * @param queueManagerName
     * @param queueName
     * @param message the message to send
     */
    public void sendMessage(String queueManagerName, String queueName, MQeMsgObject message) throws Exception 
    {
        // A null attribute means the message is put without any attribute.
        sendSecureMessage(queueManagerName, queueName, message, null);
    }
    
    public void sendSecureMessage(String queueManagerName, String queueName, MQeMsgObject message, MQeAttribute attribute) throws Exception 
    {
        if(debug)
            log(new StringBuffer("DEBUG -- Send message to: ").append(queueManagerName).append(":").append(queueName).toString());

        // Exceptions propagate, so in the worker a failed put is printed and ends the worker.
        queueManager.putMessage(queueManagerName, queueName, message, attribute, 0);    
    }

    /**
     * @param queueManagerName
     * @param queueName
     * @param filter   - uid
     * @throws java.lang.Exception
     */
    public MQeMsgObject getMessage(String queueManagerName, String queueName, MQeFields filter) throws Exception 
    {
        return getSecureMessage(queueManagerName, queueName, filter, null);
    }
    
    public MQeMsgObject getSecureMessage(String queueManagerName, String queueName, MQeFields filter, MQeAttribute attribute) throws Exception 
    {
        MQeMsgObject newMsg = null;
        try 
        {
            // On failure the exception is logged and printed and null is returned instead of
            // thrown, so callers cannot tell a failure from an empty result.
            newMsg = queueManager.getMessage(queueManagerName, queueName, filter, attribute, 0);
        }
        catch (Exception e) 
        {
            log(new StringBuffer("EXCEPTION -- Error sending message: ").append(queueManagerName).append(":").
                    append(queueName).append(" ").append(e.toString()).toString());
            e.printStackTrace();
        }
        return newMsg;
    }
    
    public void processMessages(String queueManagerName, String queueName, MQeFields match) 
    {
        try 
        {
            // A null match browses every message on the queue; each is then consumed by
            // processMsg.
            MQeEnumeration recs = queueManager.browseMessages(queueManagerName, queueName, match, null, false);

            while (recs.hasMoreElements()) 
            {
                // processMsg catches its own exceptions, so a bad message does not stop the loop;
                // only a browse or enumeration failure reaches the catch below.
                MQeMsgObject msg = (MQeMsgObject) recs.nextElement();
                //Consume the message and pass it to the transport listeners
                processMsg(msg, queueManagerName, queueName);
            }
        } 
        catch (Exception e) 
        {
            log(new StringBuffer("DEBUG -- Browse failed: ").append(e).toString());
        }
    }
    
    /**
     * Utility method
     * @param onQMgr
     * @param msg
     * @return fields holding the message UID, used to match the reply
     */
    public MQeFields primeAdminMsg(String onQMgr, MQeAdminMsg msg) throws Exception 
    {
        // Get the admin message prefilled with the remote QMgrName
        // Admin replies go back to this code, on the known reply Q.
        // The correlation id will uniquely identify this reply message.
        // No further work is needed to safely handle admin replies.
        msg.setTargetQMgr(onQMgr);
        // Stamps the request with fixed values, the reply queue name "AdminReplyQ", onQMgr and a
        // fresh MQe.uniqueValue() rendered as hex text bytes, for example 255 becomes "ff". Only
        // that unique value is copied into the returned match fields.
        msg.putInt("\u00b7", 1);
        msg.putAscii("\u00b5", "AdminReplyQ");
        msg.putAscii("\u00b6", onQMgr);
        msg.putArrayOfByte("\u00b0", Long.toHexString(MQe.uniqueValue()).getBytes());

        MQeFields msgTest = new MQeFields();
        msgTest.putArrayOfByte("\u00b0", msg.getArrayOfByte("\u00b0"));

        return msgTest;
    }
    
    /**
     * The match fields are rebuilt here from the message itself, so callers can ignore the return
     * value of primeAdminMsg.
     */
    protected void processAdminMsg(String onQMgr, MQeAdminMsg msg) throws Exception 
    {
        MQeFields msgTest = new MQeFields();
        msgTest.putArrayOfByte("\u00b0", msg.getArrayOfByte("\u00b0"));

        //Put the message to the Remote QMgr on the Admin Message Q.
        //There is no need to supply the message descriptor as the Admin Message object takes care of this.
        if(debug)
            log(new StringBuffer("DEBUG -- ..Put admin message to QM/queue: ").append(onQMgr).append("/").append("AdminQ").toString());

        // The request goes to the "AdminQ" queue on the target queue manager, and the reply is
        // then awaited on "AdminReplyQ" by matching the unique value.
        queueManager.putMessage(onQMgr, "AdminQ", msg, null, 0);

        //Wait for the response matching the message UID in msgTest
        MQeAdminMsg respMsg = (MQeAdminMsg) waitForReply(onQMgr, "AdminReplyQ", msgTest);

        //Process the admin message response
        checkAdminReply(respMsg);
    }
    
    public boolean checkAdminReply(MQeAdminMsg replyMsg) throws Exception 
    {
        // A missing reply, such as a timeout, always becomes an exception.
        if (replyMsg == null) 
        {
			log("DEBUG -- ..No response received to the request");
			throw new MQeException("EXCEPTION -- No response message received");
        } 
        else 
        {
            // A return code of 0 is success; any other code is a failure unless the reason reports
            // an existing object.
            if (replyMsg.getRC() != 0) 
            {
                //Objects that already exist are not treated as failures
                boolean bExists = false;
                String reason = replyMsg.getReason();
                // For a reason of "Code=105;..." the digits between index 5 and the first ';'
                // parse to 105, which counts as already existing, so the method returns true. With
                // no ';' or non-numeric digits the code stays 0 and the reply is a failure.
                if (reason.startsWith("Code=")) 
                {
                    //Parse the reason up to the first semicolon.
                    int code = 0;
                    int fromIndex = 5;
                    int endIndex = 0;

                    if ((endIndex = reason.indexOf(';', fromIndex)) != -1)
                    {
                        try 
                        {
                            code = Integer.parseInt(reason.substring(fromIndex, endIndex));
                        } 
                        catch (java.lang.NumberFormatException e)
                        {
                            //No code.
                        }
                    }
                    // Only codes 103, 105, 230, 231 and 302 are accepted as already existing; each
                    // one is logged by the name the code gives it.
                    switch (code) 
                    {
                        case 103:
                            bExists = true;
                            log("MQe Response from Queue Manager: QMgr_AlreadyExists");
                            bExists = true;
                            break;
                        case 105:
                            bExists = true;
                            log("MQe Response from Queue Manager: QMgr_QExists");
                            break;
                        case 230:
                            bExists = true;
                            log("MQe Response from Queue Manager: Con_AlreadyExists");
                            break;
                        case 231:
                            bExists = true;
                            log("MQe Response from Queue Manager: Con_AliasAlreadyExists ");
                            break;
                        case 302:
                            bExists = true;
                            log("MQe Response from Queue Manager: Reg_AlreadyExists");
                            break;
                    }
                }
                if (!bExists) 
                {
                    log(new StringBuffer("DEBUG -- ..Action Failed: ").append(reason).toString());
                    // Only a return code of 2 lists the fields in error, logging array-valued
                    // fields one element per line.
                    if (replyMsg.getRC() == 2) 
                    {
                        MQeFields errors = replyMsg.getErrorFields();
                        Enumeration en = errors.fields();
                        while (en.hasMoreElements()) 
                        {
                            String name = (String) en.nextElement();

                            String[] value;
                            if (errors.dataType(name) == '\u00ca') 
                            {
                                value = errors.getAsciiArray(name);
                            } 
                            else 
                            {
                                value = new String[]{errors.getAscii(name)};
                            }
                            for (int j = 0; j < value.length; j++) 
                            {
                                log(new StringBuffer("DEBUG -- Field in error: ").append(name).append("  ").append(value[j]).toString());
                            }
                        }
                    }
                    // The reason text becomes the exception message, which processAdminMsg passes
                    // on to its caller.
                    throw new MQeException(reason);
                }
            }
        }
        // Reached only on success or an accepted already-existing reply; failures always leave
        // through an exception.
        return true;
    }
    
    /**
     * Passes waitFor as the wait limit; a null result is reported by checkAdminReply as no
     * response.
     */
    public MQeMsgObject waitForReply(String onQMgr, String onQueue, MQeFields msgTest) throws Exception 
    {
        MQeMsgObject respMsg = null;

        if(debug)
            log(new StringBuffer("DEBUG -- ..Wait for a response message on: ").
                append(onQMgr).append(":").append(onQueue).toString());

        //Wait for the response matching the fields in msgTest
        respMsg = queueManager.waitForMessage(onQMgr, onQueue, msgTest, null, 0, waitFor);

        return respMsg;
    }

    public void setLocalQMgrName(String qmgrName) throws Exception
    {
        // Null or empty names throw, so initFields is always rebuilt together with any accepted
        // name.
        if ((qmgrName != null) && (qmgrName.length() >= 1))
        {
            localQMgrName = qmgrName;
            
            //construct the queue manager startup parameters
            initFields = buildQmgrStartupParms(localQMgrName);
        }
        else
        {
            throw new Exception("EXCEPTION -- Queue manager name not specified");
        }
    }
    
    public String getLocalQMgrName()
    {
        return localQMgrName;
    }

    /**
     * Set up a fields setting to define the alias for each class to be instantiated,
     * plus the queue manager and registry sections read from the INI file
     * @return the startup parameters
     */
    public MQeFields buildQmgrStartupParms(String qmgrName) throws Exception
    {

        // The returned QueueManager section comes from the INI file, so the name the queue manager
        // starts with is the INI name, not qmgrName.
        try 
        {
            //Set up the Alias settings fields 
            MQeFields aliasFields = new MQeFields();
            aliasFields.putAscii("EventLog", Default_EventLog);
            aliasFields.putAscii("Network", Default_Network);
            aliasFields.putAscii("FastNetwork", Default_FastNetwork);
            aliasFields.putAscii("QueueManager", Default_QueueManager);
            aliasFields.putAscii("Trace", Default_Trace);
            aliasFields.putAscii("Admin",  Default_Trace);
            aliasFields.putAscii("MsgLog", Default_MsgLog);
            aliasFields.putAscii("FileRegistry", Default_FileRegistry);
            aliasFields.putAscii("PrivateRegistry", Default_PrivateRegistry);
            aliasFields.putAscii("DefaultChannel", Default_DefaultChannel);
            aliasFields.putAscii("DefaultTransporter", Default_DefaultTransporter);
            aliasFields.putAscii("ChannelAttrRules",  Default_ChannelAttrRules);
            aliasFields.putAscii("AttributeKey_1",  Default_AttributeKey_1);
            aliasFields.putAscii("AttributeKey_2",  Default_AttributeKey_2);     
            
            // The INI path comes from MQeQM; its QueueManager and Registry sections are copied as
            // loaded.
            MQeFields iniMQeFields = mqeqm.loadConfigFile(MQeQM.getIniFilePath());
            
            log(new StringBuffer("MQeQM.ini file: ").append(MQeQM.getIniFilePath()).toString());
            
            MQeFields initQMFields = iniMQeFields.getFields("QueueManager");
               
            log(new StringBuffer("MQe Queue Manager name from INI file: ").
                    append(initQMFields.getAscii("Name")).toString());
               
            MQeFields initRegFields = iniMQeFields.getFields("Registry");
            
            log(new StringBuffer("MQe Registry location from INI file: ").
                    append(initRegFields.getAscii("DirName")).toString());
         
            // The result has three sections: the Alias section read by processAlias, plus the INI
            // queue manager and registry sections.
            MQeFields parms = new MQeFields();
                        
            parms.putFields(Section_Alias, aliasFields);
            parms.putFields("QueueManager", initQMFields);
            parms.putFields("Registry", initRegFields);

            return parms;
        } 
        catch (Exception ex) 
        {
            log(new StringBuffer("DEBUG -- ..Queue manager startup parameters failed: ").
                append(ex).toString());
            // The exception is logged and rethrown, so setLocalQMgrName and startUp fail with it.
            throw ex;
        }
    }
    
    public void addPendingMsg(IMessageEnvelope aMsg)
    {
        // The Vector's own lock keeps the append safe against the worker, which reads the head and
        // removes it once sent.
        Vector pending = getPendingMsgs();
        synchronized(this)
        {
            // add the new message to the end of the pending messages queue
            pending.addElement(aMsg);
        }
    }
    
    
    /**
     * Create a Home Server queue
     * @param onQMgr
     * @param qm
     * @param q
     * @param pollTime
     * @throws Exception
     */
    public void createHomeServerQueueDef(String onQMgr, String qm, String q,
                                         long pollTime) throws Exception 
    {
        if(debug)
            log(new StringBuffer("Setup an admin message to create home server queue ").
                        append(qm).append(":").append(q).append(" on QM ").append(onQMgr).toString());

        //Get the message object for the type being created
        //e.g. local, remote, channel etc
        MQeHomeServerQueueAdminMsg msg = new MQeHomeServerQueueAdminMsg();
        // pollTime is stored under "qti"; performInitialConfiguration passes 0L.
        MQeFields parms = new MQeFields();

        //Prime the message with the queue manager the admin request must be run upon
        primeAdminMsg(onQMgr, msg);

        //Name the queue by its queue manager and queue name
        msg.setName(qm, q);

        //Build the fields used to construct the object to be added - in this case
        //the queue being created.
        parms.putUnicode("qd", new StringBuffer("HomeServer queue ").append(q).append(" on queue manager ").append(qm).toString());
        parms.putLong("qti",pollTime);

        //Construct the request admin msg (ready to send)
        msg.create(parms);
        
        // Like the other definitions, this throws unless the reply succeeds or reports an existing
        // object.
        processAdminMsg(onQMgr, msg);
        if(debug)
            log("Queue creation Successful");
    }
    
    /**
     * The worker, processMsg and addTransportListener all reach the listener list only through
     * this getter, so an override replaces it for every one of them.
     */
    protected Vector getTransportListeners()
    {
        return transportListeners;
    }
    
    /**
     * send, isBusy and the worker reach the pending list only through this getter, so an override
     * must return the same collection on every call.
     */
    protected Vector getPendingMsgs()
    {
        return msgQueue;
    }
    
    protected PrintStream getLogger()
    {
        return logger;
    }
    
    protected void log(String aString)
    {
        // Every line is prefixed with "[BaseMQeTransport]", whichever subclass is logging.
        getLogger().println(new StringBuffer("[BaseMQeTransport] ").append(aString).toString());
    }
    
    protected boolean isRunning()
    {
        return running;
    }
    
    protected void setRunning(boolean aFlag)
    {
        running = aFlag;
    }

    /**
     * Empty hook called from open() before the queue manager is obtained.
     */
    public void processChannelManager(MQeFields sections) throws Exception 
    {
        //Hook for subclasses
    }

    /**
     * Empty hook called from open() after queueManager and localQMgrName are set.
     */
    public void processListener(MQeFields sections) throws Exception 
    {
        //Hook for subclasses
    }
    
    /**
     * Read only once, by startUp, and passed to setLocalQMgrName, which rejects null or empty
     * results.
     */
    public abstract String getDefaultQueueManagerName();
    
    public abstract String getTargetQueueManagerName();
    
    /**
     * Names the remote side of the connection, the home server queue and the remote queues.
     */
    public abstract String getServerQueueManagerName();
    
    public abstract String getRequestQueueName();
    
    public abstract String getReplyQueueName();
}
