/*
 * Runs one filtered search per export request and returns the hits as a downloadable attachment in
 * JSON, XML or CSV. export uses the tenant as the index, the event as the type and paging from the
 * parameters, and sorts by timestamp ascending. It then passes the hit array to the builder chosen
 * by format. Each builder parses every hit's source with JSONObject and leaves out hits that fail
 * to parse. Any exception during the search or while building the response becomes the shared
 * analytics error response. getCustomEventKeys separately gathers custom event keys into a JSON
 * object.
 */
package com.ibm.mobile.analytics.server.rest;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.server.custom.elasticsearch.CustomChartHelper;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.rest.params.ExportParameters;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortOrder;

public class Export {

    private static final Logger logger = Logger.getLogger(Export.class.getName());
    private static ObjectMapper mapper = new ObjectMapper();
    static {
        // Configured once at class load so this mapper accepts field names without quotes.
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
    }

    public static Response export( String tenant, ExportParameters parameters) {
        logger.entering(Export.class.getName(), "export", parameters);

        try {
            BoolFilterBuilder filter = parameters.getFilter();
            
            SearchResponse sr = NodeManager.getClient(tenant)
                                           .prepareSearch()
                                           .setIndices(tenant)
                                           .setTypes(parameters.getEvent())
                                           .setSize(parameters.getLimit())
                                           .setFrom(parameters.getOffset())
                                           .addSort("timestamp", SortOrder.ASC)
                                           .setQuery(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(),filter)).execute().actionGet();

            SearchHit[] searchHits = sr.getHits().getHits();
            String results = null;
            String fileName = null;

            // The format must be exactly json, xml or csv. Any other value leaves results and
            // fileName null, and a null format throws into the catch below.
            if (parameters.getFormat().equals("json")) {
                results = jsonStringBuilder(searchHits);
                // The file name uses the server's current local time as day, month, two-digit
                // year, hour and minute, separated by dashes.
                fileName = new SimpleDateFormat("'export-'dd'-'MM'-'yy'-'HH'-'mm'.json'").format(new Date());
            }
            else if (parameters.getFormat().equals("xml")) {
                results = xmlStringBuilder(searchHits);
                fileName = new SimpleDateFormat("'export-'dd'-'MM'-'yy'-'HH'-'mm'.xml'").format(new Date());
            }
            else if (parameters.getFormat().equals("csv")) {
                results = csvStringBuilder(searchHits);
                fileName = new SimpleDateFormat("'export-'dd'-'MM'-'yy'-'HH'-'mm'.csv'").format(new Date());
            }

            logger.exiting(Export.class.getName(), "export", results);
            // The fileDownload=true cookie goes out with the attachment, and the Content-Type
            // comes from the requested format.
            return Response.ok(results).cookie(new NewCookie("fileDownload","true")).header("Content-Disposition", "attachment; filename=" + fileName).header("Content-Type", getContentTypeHeader(parameters.getFormat())).build();
        }
        catch( Exception e ) {
            logger.severe(ESUtility.stackTraceToString(e));
            logger.exiting(Export.class.getName(), "export", e.getMessage());
            return ESUtility.getAnalyticsErrorResponse(e);
        }
    }

    /**
     * json maps to application/json, and every other format maps to text/ plus its name, giving
     * text/csv and text/xml.
     */
    private static String getContentTypeHeader( String format ) {
        if( format.equals("json") )
            return "application/" + format;
        return "text/" + format;
    }

    /**
     * Works in two passes. The first gathers the union of flattened column paths across all hits,
     * so rows missing some fields still line up. The second writes one row per hit in the same
     * column order.
     */
    private static String csvStringBuilder(SearchHit[] results) {
        if (results.length < 1)
            return "";

        Set<String> columns = new HashSet<String>();
        for (SearchHit result : results) {
            JSONObject jsonObj = null;
            try {
                jsonObj = JSONObject.parse(result.getSourceAsString());
            } catch (IOException e1) {
                logger.severe(ESUtility.stackTraceToString(e1));
                continue;
            }
            columns.addAll(getColumnsForCsv(jsonObj, ""));
        }

        List<String> columnList = new ArrayList<String>();
        columnList.addAll(columns);
        // Sorting fixes the column order, because HashSet iteration order is not defined.
        Collections.sort(columnList);

        StringBuilder output = new StringBuilder();

        // Add the columns in alphabetical order
        for (String column : columnList) {
            // Dollar signs are removed only from the header names; the paths used to look up
            // values keep them.
            output.append(column.replace("$", ""));
            output.append(',');
        }
        output.append('\n');

        // prepare the csv for every event
        for (SearchHit log : results) {
            JSONObject logObj = null;
            try {
                logObj = JSONObject.parse(log.getSourceAsString());
            } catch (IOException e1) {
                logger.severe(ESUtility.stackTraceToString(e1));
                continue;
            }

            for (String column : columnList) {
                // Column paths join nested keys with colons. For example, device:os is looked up
                // as device and then os.
                String[] keys = column.split(":");
                Object json = logObj;

                // A key missing from this hit leaves json at the last object reached. That object
                // is neither a string, a number nor an array, so the cell stays empty.
                for (int i = 0; i < keys.length; i++) {
                    if (((JSONObject)json).containsKey(keys[i]))
                        json = ((JSONObject)json).get(keys[i]);
                }

                if (json instanceof String || json instanceof Number) {
                    // Commas and line breaks are stripped from values because fields are not
                    // quoted.
                    String value = String.valueOf(json).replace(",", "").replace("\r", " ").replace("\n", " ");
                    output.append(value);
                }
                else if (json instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray)json;
                    StringBuilder value = new StringBuilder();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        // Array elements are converted to text, so numbers and objects are
                        // written as their string form.
                        value.append(String.valueOf(jsonArray.get(i)).replace(",", "").replace("\r", " ").replace("\n", " ") + " ");
                    }
                    output.append(value);
                }

                // Every cell, including the last, is followed by a comma, so each row ends with a
                // trailing comma just like the header.
                output.append(',');
            }

            output.append('\n');
        }

        return output.toString();
    }

    /**
     * Nested objects recurse with the parent path plus the key and a colon, and null values add no
     * column. For example, {"device":{"os":"ios"},"tags":["a"]} yields device:os and tags.
     */
    private static Set<String> getColumnsForCsv(JSONObject json, String parent) {
        Set<String> columns = new HashSet<String>();

        if (json != null) {
            Iterator<Map.Entry<String, Object>> it = json.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                if (entry.getValue() != null) {
                    if (entry.getValue() instanceof Number || entry.getValue() instanceof String) {
                        columns.add(parent + entry.getKey());
                    }
                    else if (entry.getValue() instanceof JSONArray) {
                        columns.add(parent + entry.getKey());
                    }
                    else {
                        columns.addAll(getColumnsForCsv((JSONObject)entry.getValue(), parent + entry.getKey() + ":"));
                    }
                }
            }
        }

        return columns;
    }

    /**
     * Collects the parsed sources into one JSON array and pretty-prints it. It returns "" when
     * there are no hits or when serialization fails; hits that fail to parse are logged and left
     * out.
     */
    private static String jsonStringBuilder(SearchHit[] results) {
        if (results.length < 1)
            return "";

        JSONArray jsonArray = new JSONArray();
        for (SearchHit log : results) {
            try {
                JSONObject jsonObject = JSONObject.parse(log.getSourceAsString());
                jsonArray.add(jsonObject);
            } catch (IOException e) {
                logger.severe(ESUtility.stackTraceToString(e));
                e.printStackTrace();
            }
        }

        try {
            return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(jsonArray);
        } catch (JsonProcessingException e) {
            logger.severe(ESUtility.stackTraceToString(e));
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Unlike the other builders, empty input still yields <Results></Results> rather than an empty
     * string.
     */
    private static String xmlStringBuilder( SearchHit[] results ) {
        StringBuilder stringBuilder = new StringBuilder("<Results>");

        ObjectMapper objMapper = new ObjectMapper();
        XmlMapper xmlMapper = new XmlMapper();
        String xml = "";

        for (SearchHit sh : results) {
            try {
                // Dollar signs are stripped from the whole JSON text, keys and values alike.
                // Jackson then reads it into generic maps and lists, which XmlMapper writes as
                // elements.
                String json = JSONObject.parse( sh.getSourceAsString() ).toString().replace("$", "");
                xml = xmlMapper.writeValueAsString(objMapper.readValue(json, Object.class));
                // Cuts the XmlMapper's wrapper element off each side (its start tag, with or without
                // attributes, depends on the XML writer) so only the inner elements are appended under <Results>.
                xml = xml.substring(xml.indexOf('>') + 1, xml.lastIndexOf('<'));
                stringBuilder.append(xml);
            } catch (IOException e) {
                logger.severe(ESUtility.stackTraceToString(e));
            }
        }

        stringBuilder.append("</Results>"); 
        return stringBuilder.toString();
    }
    
    /**
     * Returns the string form of an empty JSON object after CustomChartHelper has added the
     * tenant's custom event keys to it; failures map to the same error response as export.
     */
    public static Response getCustomEventKeys( String tenant ) {
        
        try {
            JSONObject customKeys = new JSONObject();
            CustomChartHelper.addCustomActivityEventKeys( tenant, customKeys );
            
            return Response.ok().entity(customKeys.toString()).build();
        }
        catch( Exception e ) {
            logger.severe(ESUtility.stackTraceToString(e));
            
            return ESUtility.getAnalyticsErrorResponse(e);
        }
        
    }
}
