/*
 * Holds the settings of an export request: paging, event type, output format and optional advanced
 * filters. valueOf parses these settings from JSON. getFilter starts from the bool filter
 * inherited from FilterParameters and adds a must term clause for each advanced field that is set
 * and is not "*". When custom filters are present, it reuses CustomParameters.getCustomFilter by
 * placing them in a temporary CustomParameters. The result is the AND of the inherited conditions
 * and every value given.
 */
package com.ibm.mobile.analytics.server.rest.params;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.server.rest.params.serializers.StringToJSONArrayDeserializer;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;

/**
 * Request parameters for exporting events
 */
public class ExportParameters  extends FilterParameters
{
    /**
     * When the JSON omits limit or offset, 10 and 0 are kept as their values.
     */
    private int limit = 10;
    private int offset = 0;
    private String event = null;
    private String format = null;
    
    //Advanced filters
    private String mediator = null;
    private String level = null;
    private String inboundRequestURL = null;
    private String realm = null;
    private String  loginModule = null;
    private String  authenticator = null;
    private String  validationCode = null;
    
    //Serialized custom filters
    @JsonDeserialize(using = StringToJSONArrayDeserializer.class, as = JSONArray.class)
    private JSONArray  filters = null;

    
    public ExportParameters(){super();}

    /**
     * The Swagger annotations on these getters describe each request property in the API model.
     */
    @ApiModelProperty(value = "the maximum number of items to export", required = true)
    public final int getLimit()
    {
        return limit;
    }

    public final void setLimit(int limit)
    {
        this.limit = limit;
    }

    @ApiModelProperty(value = "offset from the most recent document", required = true)
    public final int getOffset()
    {
        return offset;
    }

    public final void setOffset(int offset)
    {
        this.offset = offset;
    }

    @ApiModelProperty(value = "type of event to export", required = true)
    public final String getEvent()
    {
        return event;
    }

    public final void setEvent(String event)
    {
        this.event = event;
    }


    @ApiModelProperty(value = "format in which to export", allowableValues = "json, xml, csv", required = true)
    public final String getFormat()
    {
        return format;
    }

    public final void setFormat(String format)
    {
        this.format = format;
    }


    @ApiModelProperty(value = "mediator value", notes= "only used when exporting Server Push Notifications")
    public final String getMediator()
    {
        return mediator;
    }

    public final void setMediator(String mediator)
    {
        this.mediator = mediator;
    }


    @ApiModelProperty(value = "Server and Client log level", notes= "only used when exporting Server/Client Logs", allowableValues="ANALYTICS, FATAL, ERROR, WARN, INFO, LOG, DEBUG, TRACE")
    public final String getLevel()
    {
        return level;
    }

    public final void setLevel(String level)
    {
        this.level = level;
    }


    @ApiModelProperty(value = "resource URL", notes= "only used when exporting Device App Network Transactions")
    public final String getInboundRequestURL()
    {
        return inboundRequestURL;
    }

    public final void setInboundRequestURL(String inboundRequestURL)
    {
        this.inboundRequestURL = inboundRequestURL;
    }

    @ApiModelProperty(value = "security realm", notes= "only used when exporting Server Security Validations")
    public final String getRealm()
    {
        return realm;
    }

    public final void setRealm(String realm)
    {
        this.realm = realm;
    }

    @ApiModelProperty(value = "login module name", notes= "only used when exporting Server Security Validations")
    public final String getLoginModule()
    {
        return loginModule;
    }

    public final void setLoginModule(String loginModule)
    {
        this.loginModule = loginModule;
    }


    @ApiModelProperty(value = "authenticator name", notes= "only used when exporting Server Security Validations")
    public final String getAuthenticator()
    {
        return authenticator;
    }

    public final void setAuthenticator(String authenticator)
    {
        this.authenticator = authenticator;
    }


    @ApiModelProperty(value = "validation code", notes= "only used when exporting Server Security Validations")
    public final String getValidationCode()
    {
        return validationCode;
    }

    public final void setValidationCode(String validationCode)
    {
        this.validationCode = validationCode;
    }

    
    @ApiModelProperty(value = "custom filters applied to custom charts", notes= "only used when exporting Custom Charts")
    public final JSONArray getFilters()
    {
        return filters;
    }

    public final void setFilters(JSONArray filters)
    {
        this.filters = filters;
    }

    /**
     * Hidden from the API model because this getter builds a query and is not a request property.
     */
    @Override
    @ApiModelProperty(hidden=true)
    public BoolFilterBuilder getFilter()
    {
        // The clauses below are added to the builder returned by the parent, so its conditions
        // stay in force.
        BoolFilterBuilder filter = super.getFilter();

        String  mediator = getMediator();
        String  level = getLevel();
        getLevel();
        String  resourceUrl = getInboundRequestURL();
        String  realm = getRealm();
        String  loginModule = getLoginModule();
        String  authenticator = getAuthenticator();
        String  validationCode = getValidationCode();
        JSONArray  filters = getFilters();
        
        
        // Null and "*" both mean no restriction and add no clause; level "ERROR" adds a term
        // clause on level, while level "*" adds nothing.
        if(mediator != null && !mediator.equals("*"))
        {
            filter.must(FilterBuilders.termFilter("mediator",mediator));
        }
        if(level != null && !level.equals("*"))
        {
            filter.must(FilterBuilders.termFilter("level",level));
        }
        if(resourceUrl != null && !resourceUrl.equals("*"))
        {
            // The term clause needs the whole URL to match exactly; a partial path does not match.
            filter.must(FilterBuilders.termFilter("inboundRequestURL",resourceUrl));
        }
        if(realm != null && !realm.equals("*"))
        {
            // The request property realm is matched against the document field "realmName", so the
            // two names differ here.
            filter.must(FilterBuilders.termFilter("realmName",realm));
        }
        if(loginModule != null && !loginModule.equals("*"))
        {
            filter.must(FilterBuilders.termFilter("loginModule",loginModule));
        }
        if(authenticator != null && !authenticator.equals("*"))
        {
            filter.must(FilterBuilders.termFilter("authenticator",authenticator));
        }
        if(validationCode != null && !validationCode.equals("*"))
        {
            filter.must(FilterBuilders.termFilter("validationCode",validationCode));
        }
        // Empty arrays are skipped here, so the match-all branch of getCustomFilter is not reached
        // from this call.
        if ((filters != null) && (filters.size() > 0))
        {
            // A temporary CustomParameters is used only to reuse its filter parsing; a
            // customFilter entry makes it throw a 400 response from inside this call.
            CustomParameters parameters = new CustomParameters();
            parameters.setFilters(filters);
            // The custom bool filter is nested as one must clause, so all of its entries are ANDed
            // with the conditions above.
            filter.must(parameters.getCustomFilter());
        }
        
        return filter;
    }
  
  
    public static ExportParameters valueOf(String data)
    {
        try
        {
            // Each call creates a new mapper that allows unquoted field names; any parse or
            // mapping error becomes a 400 response with {"err": message}.
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
            return (ExportParameters) mapper.readValue(data, ExportParameters.class);
        }
        catch(Exception e)
        {
            JSONObject err = new JSONObject();
            err.put("err", e.getMessage());
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(err.toString()).build());
        }
    }
}
