/*
 * Extends the filter parameters with paging, sorting, a free-text query and client-log fields, and
 * builds its filter by adding log terms to the parent's. The getters for page, pageSize, sortKey
 * and sortAscending supply defaults (0, 10, empty string, false) when nothing was set.
 * serverIpAddress and deviceID are redeclared and their accessors overridden, so values for those
 * keys land in this class's fields and the parent's copies stay null. The parent's getFilter
 * therefore skips them, and this getFilter matches them itself.
 */
package com.ibm.mobile.analytics.server.rest.params;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.json.java.JSONObject;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;

public class SearchQuery extends FilterParameters {

    private String sortKey;
    private Boolean sortAscending;
    private String query;
    private Integer pageSize;
    private Integer page;

    // client logs specific parameters
    private Long day;
    private String level;
    private String serverIpAddress; // to override FilterParams, we put it here
    private String pkg;
    private String deviceID; // to overide Filter Params
    private String logId;
    private String message;
    private Long timestamp;

    @ApiModelProperty("text to match against existing device IDs")
    public String getQuery() {
        return query;
    }
    public void setQuery(String query) {
        this.query = query;
    }

    @ApiModelProperty("maximum number of results to return")
    public Integer getPageSize(){
        // An unset size reads as 10. The setter also stores 10 for null or negative input, so 10
        // is the value in every fallback case.
        if (pageSize == null) {
            return new Integer(10);
        }
        return pageSize;
    }
    public void setPageSize(Integer pageSize) {
        // A negative size falls back to 10. A null argument also falls back to 10.
        this.pageSize = (pageSize != null && pageSize >=0) ? (int) pageSize : 10;
    }

    @ApiModelProperty("the key in the document to sort on. See sortAscending for ordering ")
    public String getSortKey() {
        // Null is reported as an empty string, so callers always get a non-null key.
        if(sortKey == null){
            return "";
        }
        return sortKey;
    }
    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    @ApiModelProperty("the direction to sort the results on. True for ascending, See sortKey for which key to sort on. ")
    public Boolean isSortAscending(){
        // An unset direction reads as false, meaning descending.
        if(sortAscending == null){
            return false;
        }
        return sortAscending;
    }
    public void setSortAscending(Boolean sortAscending) {
        this.sortAscending = sortAscending;
    }

    @ApiModelProperty("offset from the most recent document")
    public Integer getPage() {
        if(page == null){
            return new Integer(0);
        }
        return page;
    }
    public void setPage(Integer page) {
        // A negative page falls back to 0. A null argument also falls back to 0.
        this.page = (page != null && page >= 0) ? (int) page : 0;
    }

    @ApiModelProperty("timestamp for the day on which to query")
    public Long getDay() {
        return day;
    }
    public void setDay(Long day) {
        this.day = day;
    }

    @ApiModelProperty("Log level with which to filter logs")
    public String getLevel() {
        return level;
    }
    public void setLevel(String level) {
        this.level = level;
    }

    /* Override Parent Parameters */
    @Override
    @ApiModelProperty("")
    public String getServerIpAddress() {
        return serverIpAddress;
    }
    @Override
    public void setServerIpAddress(String serverIpAddress) {
        this.serverIpAddress = serverIpAddress;
    }

    @ApiModelProperty("Package with which to filter logs")
    public String getPkg() {
        return pkg;
    }
    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    @Override
    @ApiModelProperty("device ID")
    public String getDeviceID(){
        // Reads back the stored ID lower-cased, e.g. "AB12" is returned as "ab12". The field
        // itself keeps its original case, and null stays null.
        if(deviceID != null){
            return deviceID.toLowerCase();
        }
        return null;
    }
    @Override
    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    @ApiModelProperty("Log ID")
    public String getLogId() {
        return this.logId;
    }
    public void setLogId(String logId) {
        this.logId = logId;
    }

    @ApiModelProperty("Message of the client log")
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }

    @ApiModelProperty("timestamp at which the client log ocurred")
    public Long getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    @ApiModelProperty(hidden = true)
    @Override
    public BoolFilterBuilder getFilter(){
        // The parent's clauses come first. If the parent found none, it added a match-all clause;
        // that clause stays but matches every document, so it does not widen the AND of the terms
        // added below.
        BoolFilterBuilder filter = super.getFilter();
        // The device ID and server IP come from this class's fields, not the parent's, which is
        // why they are matched here. The ID is lower-cased here as the parent does it.
        if (deviceID != null && !deviceID.equals("*")) {
            filter.must(FilterBuilders.termFilter("deviceID", deviceID.toLowerCase()));
        }
        if(level != null && !level.equals("*")){
            filter.must(FilterBuilders.termFilter("level", level));
        }
        if(pkg != null && !pkg.equals("*")){
            filter.must(FilterBuilders.termFilter("pkg", pkg));
        }
        if(serverIpAddress != null && !serverIpAddress.equals("*")){
            filter.must(FilterBuilders.termFilter("serverIpAddress", serverIpAddress));
        }
        
        return filter;
    }

    /**
     * Parses the same way as FilterParameters.valueOf but yields a SearchQuery, so JAX-RS can
     * build this subtype from a parameter string. Errors map to a 400 Bad Request with the message
     * under "err".
     */
    public static SearchQuery valueOf(String data) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
            return mapper.readValue(data, SearchQuery.class);
        }catch(Exception e){
            JSONObject err = new JSONObject();
            err.put("err", e.getMessage());
            throw new WebApplicationException( Response.status(Response.Status.BAD_REQUEST).entity(err.toString()).build());
        }
    }
}
