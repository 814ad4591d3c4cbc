/*
 * Holds the filter fields a REST call sends as JSON and turns them into an Elasticsearch bool
 * filter. valueOf parses the request text with Jackson into an instance through its setters.
 * getFilter or getRangeFilter then reads the fields back, adding one must term clause per set
 * field and a date range clause on the field named by timestampKey. A null or "*" value means no
 * restriction for that field. The ApiModel and ApiModelProperty annotations only feed the Swagger
 * model description, and getters marked hidden stay out of it.
 */
package com.ibm.mobile.analytics.server.rest.params;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.server.rest.ESDateUtility;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;

@ApiModel( description = "FilterParameters are used to query the ElasticSearch database")
public class FilterParameters {
    /**
     * Term filter values: null or "*" leaves a field unrestricted in getFilter, and any other
     * value must match exactly.
     */
    private String mfpAppName           = null;
    private String mfpAppVersion        = null;
    private String deviceModel          = null;
    private String deviceOS             = null;
    private String deviceOSversion      = null;
    private String deviceID             = null;
    private String serverIpAddress      = null;
    private String adapterName          = null;
    private String procedureName        = null;
    /**
     * Name of the document field the date range applies to. It defaults to "timestamp" and is
     * passed to ESDateUtility by both filter builders.
     */
    private String timestampKey         = "timestamp";
    private int hours;
    /**
     * Date bounds kept as text. Both must be non-null for either filter builder to add a range
     * clause.
     */
    private String startDate            = null;
    private String endDate              = null;
    private boolean debug               = false;
    private Integer dataPoints          = null;
    private boolean adapter             = false;

    /**
     * Extra request values kept as raw JSON. getValue reads from this object, so setParameters
     * must have been called before getValue is used.
     */
    private JSONObject parameters;
    
    /**
     * A FilterParameters object can store other parameters that are 
     * located arbitrarily in the JSON object passed to the REST 
     * call. These parameters are stored in a JSON object and 
     * can be accessed using the following function
     */
    @ApiModelProperty(hidden = true)
    public Object getValue(String key) {
        return parameters.get(key);
    }

    @ApiModelProperty("name of the application")
    public String getMfpAppName() {
        return mfpAppName;
    }
    public void setMfpAppName(String mfpAppName) {
        this.mfpAppName = mfpAppName;
    }
    @ApiModelProperty("version of the application")
    public String getMfpAppVersion() {
        return mfpAppVersion;
    }
    public void setMfpAppVersion(String mfpAppVersion) {
        this.mfpAppVersion = mfpAppVersion;
    }
    @ApiModelProperty("model of the device")
    public String getDeviceModel() {
        return deviceModel;
    }
    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    @ApiModelProperty(value = "operating system on the device", allowableValues = "android, iphone")
    public String getDeviceOS() {
        return deviceOS;
    }
    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }
    @ApiModelProperty("operating system version")
    public String getDeviceOSversion() {
        return deviceOSversion;
    }
    public void setDeviceOSversion(String deviceOSversion) {
        this.deviceOSversion = deviceOSversion;
    }
    @ApiModelProperty("unique id of the device")
    public String getDeviceID() {
        return deviceID;
    }
    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }
    @ApiModelProperty("server IP address")
    public String getServerIpAddress() {
        return serverIpAddress;
    }
    public void setServerIpAddress(String serverIpAddress) {
        this.serverIpAddress = serverIpAddress;
    }
    
    @ApiModelProperty("adapter name")
    public String getAdapterName() {
        return adapterName;
    }
    public void setAdapterName(String adapterName) {
        this.adapterName = adapterName;
    }
    @ApiModelProperty("procedure name")
    public String getProcedureName() {
        return procedureName;
    }
    public void setProcedureName(String procedureName) {
        this.procedureName = procedureName;
    }

    @ApiModelProperty("number of hours to look back from the current time")
    public int getHours() {
        return hours;
    }
    public void setHours(int hours) {
        this.hours = hours;
    }

    @ApiModelProperty("beginning date of a date filter")
    public String getStartDate() {
        return startDate;
    }
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
    @ApiModelProperty("end date of a date filter")
    public String getEndDate() {
        return endDate;
    }
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
    
    @ApiModelProperty("The number of data points to be returned to the UI. Passing 0 will cause the default behavior which is described in <strong>Implementation Notes</strong>")
    public Integer getDataPoints() {
        // an unset value falls back to 0, the default behavior
        if(dataPoints == null){
            setDataPoints(null);
        }
        return dataPoints;
    }
    public void setDataPoints(Integer dataPoints) {
        // setDataPoints(null) stores 0, so once either accessor has run the field is no longer
        // null. For example, a fresh object's getDataPoints returns 0 and from then on holds 0.
        if(dataPoints == null){
            dataPoints = 0;
        }
        this.dataPoints = dataPoints;
        
    }
    public void setDebug(boolean debug) {
        this.debug = debug;
    }    
    @ApiModelProperty("")
    public boolean isDebug() {
        return debug;
    }
    
    @ApiModelProperty( value = "???", allowableValues = "timestamp, ..." )
    public String getTimestampKey() {
        return timestampKey;
    }
    public void setTimestampKey(String timestampKey) {
        this.timestampKey = timestampKey;
    }

    public void setParameters(JSONObject parameters) {
        this.parameters = parameters;
    }

    @ApiModelProperty(hidden = true)
    public JSONObject getParameters() {
        return parameters;
    }
    
    @ApiModelProperty(hidden = true)
    public boolean isAdapter(){
        return adapter;
    }
    public void setAdapter(boolean isAdapter){
        this.adapter = isAdapter;
    }
    
    @ApiModelProperty(hidden = true)
    public BoolFilterBuilder getFilter(){
        // Starts with no clauses. Each check below adds an AND-ed must clause, so a document has
        // to match every field that was set.
        BoolFilterBuilder filter = FilterBuilders.boolFilter();
        
        // Null skips the field and "*" acts as the any-value wildcard, so neither adds a clause.
        // For example, mfpAppName "app1" adds the term mfpAppName=app1, while "*" adds nothing.
        if(mfpAppName!= null && !mfpAppName.equals("*")){
            filter.must(FilterBuilders.termFilter("mfpAppName", mfpAppName));
        }
        if(mfpAppVersion != null && !mfpAppVersion.equals("*")){
            filter.must(FilterBuilders.termFilter("mfpAppVersion", mfpAppVersion));
        }
        if(deviceModel != null && !deviceModel.equals("*")){
            filter.must(FilterBuilders.termFilter("deviceModel", deviceModel));
        }
        if(deviceOS != null && !deviceOS.equals("*")){
            filter.must(FilterBuilders.termFilter("deviceOS",deviceOS));
        }
        if(deviceOSversion != null && !deviceOSversion.equals("*")){
            filter.must(FilterBuilders.termFilter("deviceOSversion", deviceOSversion));
        }
        if(deviceID != null && !deviceID.equals("*")){
            // Only the device ID is lower-cased before it goes into the term, e.g. "AB12" becomes
            // "ab12". The other fields are used as given.
            filter.must(FilterBuilders.termFilter("deviceID", deviceID.toLowerCase()));
        }
        if(adapterName != null && !adapterName.equals("*")){
            filter.must(FilterBuilders.termFilter("adapterName", adapterName));
        }
        if(procedureName != null && !procedureName.equals("*")){
            filter.must(FilterBuilders.termFilter("procedureName", procedureName));
        }
        if(serverIpAddress != null && !serverIpAddress.equals("*") ){
            filter.must(FilterBuilders.termFilter("serverIpAddress", serverIpAddress));
        }
        // A range needs both ends set, and it is skipped only when both are "*". So a start of "*"
        // with a real end date still adds a clause, which ESDateUtility builds on the timestampKey
        // field.
        if(startDate != null && endDate != null ){
            if(!startDate.equals("*") || !endDate.equals("*")){
                filter.must(ESDateUtility.getSearchRangeFilter(startDate, endDate,timestampKey));
            }
            
        }

        // With no field set the bool filter would be empty. A match-all clause is added, so the
        // returned filter always has at least one clause.
        if(!filter.hasClauses()){
            filter.must(FilterBuilders.matchAllFilter());
        }
        
        return filter;
    }
    /**
     * Uses the same date-range and match-all steps as getFilter but adds no term clauses, so the
     * result restricts documents only by time.
     */
    @ApiModelProperty(hidden = true)
    public BoolFilterBuilder getRangeFilter(){
    	BoolFilterBuilder filter = FilterBuilders.boolFilter();
    	if(startDate != null && endDate != null ){
            if(!startDate.equals("*") || !endDate.equals("*")){
                filter.must(ESDateUtility.getSearchRangeFilter(startDate, endDate,timestampKey));
            }
        }
        if(!filter.hasClauses()){
            filter.must(FilterBuilders.matchAllFilter());
        }
        return filter;
    	
    }

    /**
     * JAX-RS calls a public static valueOf(String) to turn a query or path parameter string into
     * this type. Jackson fills the fields through the setters and accepts unquoted keys such as
     * {mfpAppName:"app1"}. Any parse or mapping error becomes a 400 Bad Request whose body is a
     * JSON object with the exception message under "err".
     */
    public static FilterParameters valueOf(String data) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
            return mapper.readValue(data, FilterParameters.class);
        }catch(Exception e){
            JSONObject err = new JSONObject();
            err.put("err", e.getMessage());
            throw new WebApplicationException( Response.status(Response.Status.BAD_REQUEST).entity(err.toString()).build());
        }
    }
}
