/*
 * JAX-RS reader that turns a JSON request body into an AlertDefinition. readFrom parses the whole
 * stream with the com.ibm JSON library, copies title, message and disabled directly, takes the
 * creator from the injected security context, and hands the condition, trigger, actions and input
 * sub-objects to Jackson, skipping any that are absent or empty. Every action must be a webhook.
 * For the input, the first event type and the term pick an AlertQueryStrategy constant, whose
 * buildSource produces the Elasticsearch filter and aggregation JSON stored on the input.
 */
package com.ibm.mobile.analytics.server.servlet;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.model.AlertDefinition;
import com.ibm.mobile.analytics.sdk.model.AlertDefinition.Input;
import com.ibm.mobile.analytics.sdk.model.AlertDefinition.QueryFilter;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions.SecurityValidationCode;
import com.ibm.mobile.analytics.sdk.model.alert.Action;
import com.ibm.mobile.analytics.sdk.model.alert.WebHook;
import com.ibm.mobile.analytics.server.rest.ESUtility;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;

@Provider
@Consumes(MediaType.APPLICATION_JSON)
public class AlertDefinitionProvider implements MessageBodyReader<AlertDefinition> {

	@Context
	SecurityContext securityContext;

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Exact class match, so subclasses of AlertDefinition are not read by this provider.
		return type == AlertDefinition.class;
	}

	/**
	 * Creates an AlertDefinition object from the request POST data,
	 * typically a JSON object.
	 */
	@Override
	public AlertDefinition readFrom(Class<AlertDefinition> type, Type generticType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {

		AlertDefinition alertDef = new AlertDefinition();
		// A new mapper per request; ignoring unknown properties lets the sub-objects carry keys
		// the model classes lack without failing.
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		JSONObject inboundJSON = null;
		try {
			// The whole stream is read into a string before parsing, and an IOException from
			// either step becomes an error response.
			inboundJSON = JSONObject.parse(IOUtils.toString(entityStream));
		} catch (IOException e) {
			throw new WebApplicationException(ESUtility.getAnalyticsErrorResponse("Failed to parse JSON"));
		}

		alertDef.setTitle((String) inboundJSON.get("title"));
		alertDef.setMessage((String) inboundJSON.get("message"));
		alertDef.setCreatorUserID(getCreatorUserId());
		// disabled may arrive as a JSON boolean or a string; parseBoolean on its text yields true
		// only for a case-insensitive "true", so "yes" or 1 become false. When the key is absent
		// the setter is skipped and the model's default stands.
		Object disabled = inboundJSON.get("disabled");
		if (disabled != null) {
			alertDef.setDisabled(Boolean.parseBoolean(String.valueOf(disabled)));
		}

		// The cast throws ClassCastException when condition is present but not an object; trigger,
		// actions and input behave the same way.
		JSONObject conditionJSON = (JSONObject) inboundJSON.get("condition");
		if ((conditionJSON != null) && (!conditionJSON.isEmpty())) {
			alertDef.setCondition(objectMapper.readValue(conditionJSON.serialize(), AlertDefinition.Condition.class));
		}

		JSONObject triggerJSON = (JSONObject) inboundJSON.get("trigger");
		if ((triggerJSON != null) && (!triggerJSON.isEmpty())) {
			alertDef.setTrigger(objectMapper.readValue(triggerJSON.serialize(), AlertDefinition.Trigger.class));
		}

		JSONObject actionJSON = (JSONObject) inboundJSON.get("actions");
		if ((actionJSON != null) && (!actionJSON.isEmpty())) {
			Map<String, Action> actions = parseActions(actionJSON, objectMapper);
			alertDef.setActions(actions);
		}

		JSONObject inputJSON = (JSONObject) inboundJSON.get("input");
		if ((inputJSON != null) && (!inputJSON.isEmpty())) {
			Input input = parseInput(inputJSON, objectMapper);
			alertDef.setInput(input);
		}
		return alertDef;
	}

	/**
	 * Maps each action name to its Action. Example: {"notify": {"type": "WebHook"}} has its type
	 * rewritten to "webhook" in the parsed input itself, is read as a WebHook whose id is set to
	 * "notify", and is stored under "notify". A non-object value, a missing type or any type other
	 * than webhook aborts the whole request with an error response.
	 */
	private Map<String, Action> parseActions(JSONObject actionJSON, ObjectMapper objectMapper) throws IOException {
		Map<String, Action> actions = new HashMap<String, Action>();
		for (Object keyObject : actionJSON.keySet()) {
			String key;
			JSONObject actionObject;
			try {
				key = (String) keyObject;
				actionObject = (JSONObject) actionJSON.get(key);
			} catch (ClassCastException e) {
				throw new WebApplicationException(ESUtility.getAnalyticsErrorResponse(e));
			}

			if (!actionObject.containsKey("type")) {
				throw new WebApplicationException(ESUtility.getAnalyticsErrorResponse("Action " + key + " missing type property"));
			}
			/*
			 * Normalize the action type to lower case
			 */
			actionObject.put("type", ((String) actionObject.get("type")).toLowerCase());
			// action stays null unless a known type matched, so the null check below is what
			// rejects unknown types; adding an action kind means adding a branch that sets it.
			Action action = null;
			String actionType = (String) actionObject.get("type");

			if (actionType.toLowerCase().equals("webhook")) {
				WebHook webhook = objectMapper.readValue(actionObject.serialize(), WebHook.class);
				// The map key becomes the webhook's id, replacing any id Jackson read from the
				// body.
				webhook.setId(key);
				action = webhook;
			}
			if (action == null) {
				throw new WebApplicationException(ESUtility.getAnalyticsErrorResponse("Invalid action type " + actionType));
			}
			actions.put(key, action);
		}
		return actions;
	}

	/**
	 * Based on the term and event type, determine which elastic search
	 * query to use.
	 */
	protected Input parseInput(JSONObject inputJSON, ObjectMapper objectMapper) throws IOException {
		Input input = objectMapper.readValue(inputJSON.serialize(), Input.class);
		// The strategy name is the first event type and the term joined by an underscore, e.g.
		// eventTypes ["ServerLogs"] with term "level" gives ServerLogs_level. Only the first event
		// type counts; an empty list or a pair with no matching constant throws from get or
		// valueOf instead of yielding an error response.
		String strategy = input.getEventTypes().get(0) + "_" + input.getTerm();
		AlertQueryStrategy alertQueryStrategy = AlertQueryStrategy.valueOf(strategy);
		JSONObject source = alertQueryStrategy.buildSource(input);
		input.setSource(source);
		return input;
	}

	/**
	 * Name of the authenticated principal, or null when there is no security context or no
	 * principal.
	 */
	private String getCreatorUserId() {
		if (securityContext != null && securityContext.getUserPrincipal() != null) {
			return securityContext.getUserPrincipal().getName();
		}
		return null;
	}

	/**
	 * One constant per supported event-type and term pair; each returns a source with an "aggs"
	 * entry and, in most cases, a "filter" entry, both serialized by ESUtility.
	 */
	public enum AlertQueryStrategy {

		ServerLogs_level {
			@Override
			public JSONObject buildSource(Input input) {
				JSONObject source = new JSONObject();

				BoolFilterBuilder filter = buildTermFilter(input);
				AggregationBuilder aggregation = AggregationBuilders.terms("terms").field("serverIpAddress");

				source.put("filter", ESUtility.serializeFilter(filter));
				source.put("aggs", ESUtility.serializeAggregation(aggregation));

				return source;
			}
		},
		MfpAppLogs_level {
			@Override
			public JSONObject buildSource(Input input) {
				JSONObject source = new JSONObject();

				BoolFilterBuilder filter = buildTermFilter(input);
				AggregationBuilder aggregation = buildPerAppInstanceAggregation();

				source.put("filter", ESUtility.serializeFilter(filter));
				source.put("aggs", ESUtility.serializeAggregation(aggregation));

				return source;
			}
		},
		MfpAppSession_closedBy {
			@Override
			public JSONObject buildSource(Input input) {
				// Three nested terms aggregations, all named terms, group documents by app name,
				// then app version, then closedBy.
				AggregationBuilder<?> aggregation =
						AggregationBuilders.terms("terms")
										   .field("mfpAppName")
										   .subAggregation(AggregationBuilders.terms("terms")
												   							  .field("mfpAppVersion")
												   							  .subAggregation(AggregationBuilders.terms("terms").field("closedBy")));

				JSONObject source = new JSONObject();
				source.put("aggs", ESUtility.serializeAggregation(aggregation));

				// This strategy ignores term and value and filters only on the caller's query
				// filters; with none given, the filter key is left out.
				BoolFilterBuilder filter = buildBooleanQueryFilters(input.getQueryFilters());
				if (filter != null)
					source.put("filter", ESUtility.serializeFilter(filter));
				return source;
			}
		},
		ServerNetworkTransactions_authSuccess {
			@Override
			public JSONObject buildSource(Input input) {
				JSONObject source = new JSONObject();

				BoolFilterBuilder filter = buildBaseNetworkTransactionFilter(input);
				// Matches term equal to value and excludes transactions whose validationCode is
				// AUTHORIZATION_FAILED_CLIENT_INTERACTION_REQUIRED.
				filter.must(FilterBuilders.termFilter(input.getTerm(), input.getValue()));
				filter.mustNot(FilterBuilders.termFilter("validationCode", SecurityValidationCode.AUTHORIZATION_FAILED_CLIENT_INTERACTION_REQUIRED));
				AggregationBuilder aggregation = buildPerAppInstanceAggregation();

				if (filter.hasClauses())
					source.put("filter", ESUtility.serializeFilter(filter));

				source.put("aggs", ESUtility.serializeAggregation(aggregation));

				return source;
			}
		},
		ServerNetworkTransactions_serverProcessingTime {
			@Override
			public JSONObject buildSource(Input input) {
				JSONObject source = new JSONObject();

				BoolFilterBuilder filter = buildBaseNetworkTransactionFilter(input);
				// Averages the term field, serverProcessingTime since that term selected this
				// constant, per inboundRequestURL; the only filter is the optional adapter name,
				// and without one the filter key is left out.
				AggregationBuilder aggregation = AggregationBuilders.terms("terms")
																	.field("inboundRequestURL")
																	.subAggregation(AggregationBuilders.avg("average")
																									   .field(input.getTerm()));
				if (filter.hasClauses())
					source.put("filter", ESUtility.serializeFilter(filter));
				source.put("aggs", ESUtility.serializeAggregation(aggregation));

				return source;
			}
		},
		ServerNetworkTransactions_roundTripTime {
			@Override
			public JSONObject buildSource(Input input) {
				JSONObject source = new JSONObject();

				BoolFilterBuilder filter = buildBaseNetworkTransactionFilter(input);
				// Same shape as the processing-time strategy, but grouped by resourceURL and
				// averaging roundTripTime.
				AggregationBuilder aggregation = AggregationBuilders.terms("terms")
																	.field("resourceURL")
																	.subAggregation(AggregationBuilders.avg("average")
																									   .field(input.getTerm()));
				if (filter.hasClauses())
					source.put("filter", ESUtility.serializeFilter(filter));
				source.put("aggs", ESUtility.serializeAggregation(aggregation));

				return source;
			}
		},
		ServerNetworkTransactions_validationCode {
			@Override
			public JSONObject buildSource(Input input) {
				JSONObject source = new JSONObject();

				BoolFilterBuilder filter = buildBaseNetworkTransactionFilter(input);
				// Unlike the two timing strategies, a term clause on the chosen term is always
				// added, so the filter is always written.
				filter.must(FilterBuilders.termFilter(input.getTerm(), input.getValue()));
				AggregationBuilder aggregation = buildPerAppInstanceAggregation();

				source.put("filter", ESUtility.serializeFilter(filter));
				source.put("aggs", ESUtility.serializeAggregation(aggregation));

				return source;
			}
		};

		public abstract JSONObject buildSource(Input input);

		/**
		 * Returns an empty bool filter when no adapterName is given, which the timing strategies
		 * detect with hasClauses.
		 */
		private static BoolFilterBuilder buildBaseNetworkTransactionFilter(Input input) {
			BoolFilterBuilder filter = new BoolFilterBuilder();

			// If no adapterName specified, match all transactions.
			// An adapterName of "*" matches any transaction that has an adapterName field.
			if (input.getAdapterName() != null) {
				if (input.getAdapterName().equals("*")) {
					filter.must(FilterBuilders.existsFilter("adapterName"));
				} else {
					filter.must(FilterBuilders.termFilter("adapterName", input.getAdapterName()));
				}
			}
			return filter;
		}

		private static BoolFilterBuilder buildTermFilter(Input input) {
			BoolFilterBuilder filter = new BoolFilterBuilder();
			filter.must(FilterBuilders.termFilter(input.getTerm(), input.getValue()));
			return filter;
		}

		/**
		 * Nested grouping by app name, app version and device ID; every level is named terms, so
		 * the levels are told apart only by nesting.
		 */
		private static AggregationBuilder buildPerAppInstanceAggregation() {
			AggregationBuilder aggregation = AggregationBuilders.terms("terms")
					.field("mfpAppName")
					.subAggregation(AggregationBuilders.terms("terms")
							.field("mfpAppVersion")
							.subAggregation(AggregationBuilders.terms("terms").field("deviceID")));
			return aggregation;
		}

		/**
		 * Adds every query filter as a must clause, so all of them have to match, and returns null
		 * rather than an empty filter for a null or empty list. Example: a RANGE_GTE filter on
		 * timestamp with value 1000 adds the range clause timestamp >= 1000. Any other filter type
		 * throws IllegalArgumentException.
		 */
		private static BoolFilterBuilder buildBooleanQueryFilters(List<QueryFilter> queryFilters) {
			if (queryFilters == null || queryFilters.isEmpty()) {
				return null;
			}

			BoolFilterBuilder boolFilterBuilder = FilterBuilders.boolFilter();
			for (QueryFilter queryFilter : queryFilters) {
				switch (queryFilter.getFilterType()) {
				case TERM:
					boolFilterBuilder.must(FilterBuilders.termFilter(queryFilter.getFilterName(), queryFilter.getFilterValue()));
					break;
				case RANGE_LT:
					boolFilterBuilder.must(FilterBuilders.rangeFilter(queryFilter.getFilterName()).lt(queryFilter.getFilterValue()));
					break;
				case RANGE_LTE:
					boolFilterBuilder.must(FilterBuilders.rangeFilter(queryFilter.getFilterName()).lte(queryFilter.getFilterValue()));
					break;
				case RANGE_GT:
					boolFilterBuilder.must(FilterBuilders.rangeFilter(queryFilter.getFilterName()).gt(queryFilter.getFilterValue()));
					break;
				case RANGE_GTE:
					boolFilterBuilder.must(FilterBuilders.rangeFilter(queryFilter.getFilterName()).gte(queryFilter.getFilterValue()));
					break;
				default:
					throw new IllegalArgumentException("Unsupported query filter type found: " + queryFilter.getFilterType());
				}
			}

			return boolFilterBuilder;
		}
	}
}
