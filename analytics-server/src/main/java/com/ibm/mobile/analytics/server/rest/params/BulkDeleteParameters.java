/*
 * Turns a bulk-delete request body of alert-id and day pairs into one Elasticsearch filter. Each
 * DeleteParameter builds a bool filter that matches its alert id inside a 24-hour timestamp window
 * starting at its day. The outer getFilter ORs these filters together, so a document is selected
 * when it matches any one pair. valueOf parses the JSON, and a parse failure becomes a 400
 * response that carries the parser's message.
 */
package com.ibm.mobile.analytics.server.rest.params;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.json.java.JSONObject;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.OrFilterBuilder;
import org.elasticsearch.index.query.RangeFilterBuilder;
import org.elasticsearch.index.query.TermFilterBuilder;

/**
 * Request parameters for deleting alert entries in bulk, selected by alert id and day
 */
@ApiModel
public class BulkDeleteParameters
{
    /**
     * One selection entry; both fields must be set before getFilter is called, because day is
     * unboxed for the arithmetic.
     */
    @ApiModel
    public static class DeleteParameter
    {
        @ApiModelProperty(required=true)
        private String alertId;
        @ApiModelProperty(required=true)
        private Long   day;
        
        
        public DeleteParameter(){super();}

        public String getAlertId()
        {
            return alertId;
        }

        public void setAlertId(String alertId)
        {
            this.alertId = alertId;
        }

        public Long getDay()
        {
            return day;
        }

        public void setDay(Long day)
        {
            this.day = day;
        }
        
        @ApiModelProperty(hidden=true)
        public FilterBuilder getFilter()
        {
            // day is treated as the start of the window in epoch milliseconds, and adding
            // 86,400,000 gives the end; for day 0 the window covers timestamps 0 through
            // 86,399,999, because the upper bound is excluded below.
            long endDay = day + 24*60*60*1000;
            RangeFilterBuilder dayFilter = FilterBuilders.rangeFilter("timestamp").from(day).to(endDay).includeUpper(false);
            TermFilterBuilder defIdFilter = FilterBuilders.termFilter("alert.id",alertId);
            // The two must clauses are ANDed, so a document needs both the timestamp in range and
            // the exact alert id.
            BoolFilterBuilder filters = FilterBuilders.boolFilter().must(dayFilter).must(defIdFilter);
            return filters;
        }
    }
    
    private List<DeleteParameter> deleteParameters;
    
    public BulkDeleteParameters(){super();}

    public List<DeleteParameter> getDeleteParameters()
    {
        return deleteParameters;
    }

    public void setDeleteParameters(List<DeleteParameter> deleteParameters)
    {
        this.deleteParameters = deleteParameters;
    }
    
    @ApiModelProperty(hidden=true)
    public FilterBuilder getFilter()
    {
        // Each entry's filter becomes one OR branch; for two entries, a document matching either
        // alert-id and day pair is selected.
        OrFilterBuilder filter = FilterBuilders.orFilter();
        for(DeleteParameter param : deleteParameters)
        {
            filter.add(param.getFilter());
        }
        return filter;
    }
    
    
    public static BulkDeleteParameters valueOf(String data)
    {
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            // Field names may be unquoted, so input such as {deleteParameters:[...]} is accepted
            // as well as strict JSON.
            mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
            return (BulkDeleteParameters) mapper.readValue(data, BulkDeleteParameters.class);
        }
        catch(Exception e)
        {
            // The stack trace goes to standard error, and the client gets only the message in the
            // body built below.
            e.printStackTrace();
            JSONObject err = new JSONObject();
            err.put("err", e.getMessage());
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(err.toString()).build());
        }
    }
    
}
