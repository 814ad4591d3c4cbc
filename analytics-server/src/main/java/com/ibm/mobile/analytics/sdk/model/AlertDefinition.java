package com.ibm.mobile.analytics.sdk.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.model.alert.Action;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An alert definition.
 * 
 * An alert definition defines an alert. It contains the condition that is evaluated and the actions that need to
 * be performed if the condition returns true.
 */
public class AlertDefinition extends EventReportBase {
	
	/** The alert id */
	private String id;
	
	/** The condition of the alert */
	private Condition condition;
	
	/** The trigger of the alert */
	private Trigger trigger;
	
	/** The map of actions */
	private Map<String, Action> actions;
	
	/** The input of the alert */
	private Input input;
	
	/** a boolean flag that indicates whether this alert is disabled or not */
	private boolean disabled;
	
	/**
	 * Constructor
	 */
	public AlertDefinition() {
		this.condition = new Condition();
		this.trigger = new Trigger();
		this.actions = new HashMap<String, Action>();
		this.input = new Input();
		this.disabled = false;
	}
	
	/**
	 * Constructor
	 */
	public AlertDefinition(Condition condition, Trigger trigger, Map<String, Action> actions, Input input) {
		this.condition = condition;
		this.trigger = trigger;
		this.actions = actions;
		this.input = input;
		this.disabled = false;
	}
	
	/**
	 * @see com.ibm.mobile.analytics.sdk.model.EventReportBase#toJSONObject()
	 */
	public JSONObject toJSONObject() {
		JSONObject jsonObject = super.toJSONObject();
		addFieldToJSONObject(jsonObject, "id", getId());
		addFieldToJSONObject(jsonObject, "title", getTitle());
		addFieldToJSONObject(jsonObject, "message", getMessage());
		addFieldToJSONObject(jsonObject, "lastModifiedTimestamp", getLastModifiedTimestamp());
		addFieldToJSONObject(jsonObject, "creatorUserID", getCreatorUserID());
		addFieldToJSONObject(jsonObject, "nodeID", getNodeID());
		addFieldToJSONObject(jsonObject, "disabled", getDisabled());
		
		if (this.condition != null) {
			addFieldToJSONObject(jsonObject, "condition", this.condition.toJSONObject());
		}
		
		if (this.trigger != null) {
			addFieldToJSONObject(jsonObject, "trigger", this.trigger.toJSONObject());
		}
		
		if (this.input != null) {
			addFieldToJSONObject(jsonObject, "input", this.input.toJSONObject());
		}
		
		//Serialize the actions with Jackson and parse them back into a JSONObject
		JSONObject actions = null;
		try {
			ObjectMapper mapper = new ObjectMapper(); 
			String actions_str = mapper.writeValueAsString(this.getActions());
			actions = JSONObject.parse(actions_str);
		} catch (JsonProcessingException e) {
			//Ignore
		} catch (IOException e) {
			//Ignore
		}
		addFieldToJSONObject(jsonObject, "actions", actions);
		
		return jsonObject;
	}
	
	/**
	 * @return the id
	 */
	public String getId() {
		return this.id;
	}
	
	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * @return the condition
	 */
	public Condition getCondition() {
		return this.condition;
	}
	
	/**
	 * @param condition the condition to set
	 */
	public void setCondition(Condition condition) {
		this.condition = condition;
	}
	
	/**
	 * @return the trigger
	 */
	public Trigger getTrigger() {
		return this.trigger;
	}
	
	/**
	 * @param trigger the trigger to set
	 */
	public void setTrigger(Trigger trigger) {
		this.trigger = trigger;
	}
	
	/**
	 * Get map of actions
	 * 
	 * @return the map that consists of the actions
	 */
	public Map<String, Action> getActions() {
		return this.actions;
	}
	
	/**
	 * Set actions
	 * 
	 * @param actions the map that consists of the actions
	 */
	public void setActions(Map<String, Action> actions) {
		this.actions = actions;
	}
	
	/**
	 * Add an action to the map of actions
	 */
	public void addAction(String actionId, Action action) {
		if (this.actions == null) {
			this.actions = new HashMap<String, Action>();
		}
		this.actions.put(actionId, action);
	}

	/**
	 * @return the input
	 */
	public Input getInput() {
		return this.input;
	}
	
	/**
	 * @param input the input to set
	 */
	public void setInput(Input input) {
		this.input = input;
	}
	
	/**
	 * @see com.ibm.mobile.analytics.sdk.model.EventReportBase#setTitle(java.lang.String)
	 */
	public void setTitle(String customTitle) {
		super.setTitle(customTitle);
	}
	
	/**
	 * @see com.ibm.mobile.analytics.sdk.model.EventReportBase#getTitle()
	 */
	public String getTitle() {
		return super.getTitle();
	}
	
	/**
	 * @see com.ibm.mobile.analytics.sdk.model.EventReportBase#setCreatorUserID(java.lang.String)
	 */
	public void setCreatorUserID(String creatorUserId) {
		super.setCreatorUserID(creatorUserId);
	}
	
	/**
	 * @see com.ibm.mobile.analytics.sdk.model.EventReportBase#getCreatorUserID()
	 */
	public String getCreatorUserID() {
		return super.getCreatorUserID();
	}
	
	/**
	 * @see com.ibm.mobile.analytics.sdk.model.EventReportBase#setMessage(java.lang.String)
	 */
	public void setMessage(String message) {
		super.setMessage(message);
	}
	
	/**
	 * @see com.ibm.mobile.analytics.sdk.model.EventReportBase#getMessage()
	 */
	public String getMessage() {
		return super.getMessage();
	}
	
	/**
	 * @see com.ibm.mobile.analytics.sdk.model.EventReportBase#setTimestamp(java.util.Date)
	 */
	public void setTimestamp(Date timestamp) throws AnalyticArgumentException {
		super.setTimestamp(timestamp);
	}
	
	/**
	 * @see com.ibm.mobile.analytics.sdk.model.EventReportBase#getTimestamp()
	 */
	public Date getTimestamp() {
		return super.getTimestamp();
	}
	
	/**
	 * @see com.ibm.mobile.analytics.sdk.model.EventReportBase#setLastModifiedTimestamp(java.util.Date)
	 */
	public void setLastModifiedTimestamp(Date timestamp) throws AnalyticArgumentException {
		super.setLastModifiedTimestamp(timestamp);
	}
	
	/**
	 * @see com.ibm.mobile.analytics.sdk.model.EventReportBase#getLastModifiedTimestamp()
	 */
	public Date getLastModifiedTimestamp() {
		return super.getLastModifiedTimestamp();
	}
	
	/**
	 * @see com.ibm.mobile.analytics.sdk.model.EventReportBase#setNodeID(java.lang.String)
	 */
	public void setNodeID(String nodeID) {
		super.setNodeID(nodeID);
	}
	
	/**
	 * @see com.ibm.mobile.analytics.sdk.model.EventReportBase#getNodeID()
	 */
	public String getNodeID() {
		return super.getNodeID();
	}
	
	/**
	 * @param appID the app whose index holds the alert definition, and its notifications
	 */
	@Override
	public void setAppID(String appID) {
		super.setAppID(appID);
	}
	
	/**
	 * set a flag to indicate whether the alert is disabled or not 
	 * @param disable  true if the alert is disabled
	 */
	public void setDisabled(boolean disable) {
		this.disabled = disable;
	}
	
	/**
	 * get the disabled flag
	 * @return the disabled flag
	 */
	public boolean getDisabled() {
		return this.disabled;
	}
	
	/**
	 * The condition of an alert
	 */
	public static class Condition {
		
		/**
		 * A comparison operator
		 */
		public static enum Operator {
			EQ,
			GT,
			LT,
			GTE,
			LTE;
			
			/**
			 * Finds the operator that corresponds to the given string
			 * 
			 * @param string the string 
			 * @return The operator corresponding to the given string, or null if there is no such operator
			 */
			@JsonCreator
			public static Operator fromString(String string) {
				string = string.toLowerCase();
				if (string.equals("eq")) {
					return EQ;
				} else if (string.equals("gt")) {
					return GT;
				} else if (string.equals("lt")) {
					return LT;
				} else if (string.equals("gte")) {
					return GTE;
				} else if (string.equals("lte")) {
					return LTE;
				} else {
					return null;
				}
			}
		}
		
		/** The operator of the condition */
		private Operator operator;
		
		/** The value of the condition */
		private double value;
		
		public Condition() {
			value = -1.;
		}
		
		public Condition(Operator operator, double value) {
			this.operator = operator;
			this.value = value;
		}
		
		/**
		 * Checks whether the condition is met or not
		 * 
		 * @param inputResult for example, the number of error messages
		 * @return true if the inputResult meets the set condition
		 */
		@JsonIgnore
		public boolean isMet(double inputResult) {
			if (operator == null) {
				return false;
			}
			
			switch (operator) {
				case EQ:
					return (inputResult == value);
				case GT:
					return (inputResult > value);
				case LT:
					return (inputResult < value);
				case GTE:
					return (inputResult >= value);
				case LTE:
					return (inputResult <= value);
				default:
					return false;
			}
		}
		
		/**
		 * Convert the condition to a JSONObject
		 */
		public JSONObject toJSONObject() {
			JSONObject jsonObject = new JSONObject();
			
			if (operator == null) {
				jsonObject.put("operator", null);
			} else {
				jsonObject.put("operator", operator.toString());
			}
			
			jsonObject.put("value", value);
			
			return jsonObject;
		}
		
		/**
		 * Convert the condition to an ObjectNode
		 */
		public ObjectNode toObjectNode() {
			JsonNodeFactory factory = JsonNodeFactory.instance; 
			ObjectNode obj = factory.objectNode();
			if (operator != null) {
				obj.put("operator", operator.toString());
			}
			obj.put("value", value);
			return obj; 
		}
		
		/**
		 * Get the operator
		 */
		public Operator getOperator() {
			return operator;
		}
		
		/**
		 * Set the operator
		 */
		public void setOperator(Operator operator) {
			this.operator = operator;
		}
		
		/**
		 * Get the value
		 */
		public double getValue() {
			return value;
		}
		
		/**
		 * Set the value
		 */
		public void setValue(double value) {
			this.value = value;
		}
	}
	
	/**
	 * The trigger of an alert
	 */
	public static class Trigger {
		public static final String MINIMUM_INTERVAL_PERIOD = "5m";
		/**
		 * A scheduling type.
		 * 
		 * Currently, only an interval scheduling is supported
		 */
		public static enum ScheduleType {
			INTERVAL;
			
			/**
			 * Finds the schedule type that corresponds to the given string
			 * 
			 * @param string the string
			 * @return The schedule type corresponding to the given string, or null if there is no such type
			 */
			@JsonCreator
			public static ScheduleType fromString(String string) {
				string = string.toLowerCase();
				if (string.equals("interval")) {
					return INTERVAL;
				} else {
					return null;
				}
			}
		}
		
		/** The schedule type of the trigger */
		private ScheduleType scheduleType;
		
		/** The period of the trigger: for an interval clock, the interval time */
		private long period;
		
		public Trigger() {
			this.period = -1;
		}
		
		public Trigger(ScheduleType scheduleType, long period) {
			this.scheduleType = scheduleType;
			this.period = period;
		}
		
		/**
		 * Convert the trigger to a JSONObject
		 */
		public JSONObject toJSONObject() {
			JSONObject jsonObject = new JSONObject();
			
			if (scheduleType == null) {
				jsonObject.put("scheduleType", null);
			} else {
				jsonObject.put("scheduleType", scheduleType.toString());
			}
			jsonObject.put("period", period);
			return jsonObject;
		}
		
		
		/**
		 * Get the schedule type
		 */
		public ScheduleType getScheduleType() {
			return scheduleType;
		}
		
		/**
		 * Set the schedule type
		 */
		public void setScheduleType(ScheduleType scheduleType) {
			this.scheduleType = scheduleType;
		}
		
		/**
		 * Get the period
		 */
		public long getPeriod() {
			return period;
		}
		
		/**
		 * Set the period
		 */
		public void setPeriod(long period) {
			this.period = period;
		}
	}
	
	/**
	 * The filter of a query.
	 * 
	 * A query filter allows to filter what entries are added to the query result.
	 */
	public static class QueryFilter {
		/**
		 * The filter type.
		 * 
		 * Term matches an exact term, while Range allows to filter for
		 * entries which are in a specific range (e.g., less than a value).
		 */
		public static enum QueryFilterType {
			TERM, RANGE_LT, RANGE_LTE, RANGE_GT, RANGE_GTE;
		}
		
		/** The name of the filter */
		private String filterName;
		
		/** The filter value */
		private String filterValue;
		
		/** The type of the filter */
		private QueryFilterType filterType;
		
		public QueryFilter() {
		}
		
		public QueryFilter(String filterName, String filterValue, QueryFilterType filterType) {
			this.filterName = filterName;
			this.filterValue = filterValue;
			this.filterType = filterType;
		}
		
		/**
		 * Get the type of the filter
		 */
		public QueryFilterType getFilterType() {
			return filterType;
		}
		
		/**
		 * Set the type of the filter
		 */
		public void setFilterType(QueryFilterType filterType) {
			this.filterType = filterType;
		}
		
		/**
		 * Get the filter's name
		 */
		public String getFilterName() {
			return filterName;
		}
		
		/**
		 * Set the filter's name
		 */
		public void setFilterName(String filterName) {
			this.filterName = filterName;
		}
		
		/**
		 * Get the filter's value
		 */
		public String getFilterValue() {
			return filterValue;
		}
		
		/**
		 * Set the filter's value
		 */
		public void setFilterValue(String filterValue) {
			this.filterValue = filterValue;
		}
	}
	
	/**
	 * The input of an alert
	 */
	public static class Input {
		/**
		 * The type of the query
		 */
		public static enum QueryType {
			COUNT, AVG;
			
			/**
			 * Finds the query type that corresponds to the given string
			 * 
			 * @param string the string
			 * @return The query type corresponding to the given string, or null if there is no such type
			 */
			@JsonCreator
			public static QueryType fromString(String string) {
				string = string.toLowerCase();
				if (string.equals("count")) {
					return COUNT;
				} else if (string.equals("avg")) {
					return AVG;
				} else {
					return null;
				}
			}
		}
		
		/** The type of the query */
		private QueryType queryType;
		
		/** The indices that the query references to */
		private List<String> indices;
		
		/** The event types that the query references to */
		private List<String> eventTypes;
		
		/** The filters of the query */
		private List<QueryFilter> queryFilters;
		
		/** For an AVG query, the attribute to calculate the average on */
		private String term;
		
		/** For an AVG query, the value used to calculate the average */
		private String value;
		
		/** Adapter name to query */
		private String adapterName;
		
		/** The source of the query */
		@JsonDeserialize(using = JsonObjectSerialization.class, as= JSONObject.class)
		private JSONObject source;
		
		public Input() {
		}
		
		public Input(QueryType queryType, List<String> indices, List<String> eventTypes, JSONObject source) {
			this.queryType = queryType;
			this.indices = indices;
			this.eventTypes = eventTypes;
			this.source = source;
		}
		
		/**
		 * Convert the input to a JSONObject
		 */
		public JSONObject toJSONObject() {
			//Serialize with Jackson and parse the result back into a JSONObject
			JSONObject result = null;
			try {
				ObjectMapper mapper = new ObjectMapper(); 
				String source_str = mapper.writeValueAsString(this);
				result = JSONObject.parse(source_str);
			} catch (JsonProcessingException e) {
				//Ignore
			} catch (IOException e) {
				//Ignore
			}
			return result;
		}
			
		/**
		 * Get the type of the query
		 */
		public QueryType getQueryType() {
			return queryType;
		}
		
		/**
		 * Set the type of the query
		 */
		public void setQueryType(QueryType queryType) {
			this.queryType = queryType;
		}
		
		/**
		 * Get the indices that the query references to
		 */
		public List<String> getIndices() {
			return indices;
		}
		
		/**
		 * Set the indices
		 */
		@JsonProperty("indices")
		public void setIndices(List<String> indices) {
			this.indices = indices;
		}
		
		/**
		 * @see com.ibm.mobile.analytics.sdk.model.AlertDefinition.Input#setIndices(java.util.List)
		 */
		@JsonIgnore
		public void setIndices(String... indices) {
			List<String> list = new ArrayList<String>();
			for (String index : indices) {
				list.add(index);
			}
			setIndices(list);
		}
		
		/**
		 * Get the event types that the query references to
		 */
		public List<String> getEventTypes() {
			return eventTypes;
		}
		
		/**
		 * Set the event types
		 */
		@JsonProperty("eventTypes")
		public void setEventTypes(List<String> eventTypes) {
			this.eventTypes = eventTypes;
		}
		
		/**
		 * @see com.ibm.mobile.analytics.sdk.model.AlertDefinition.Input#setEventTypes(java.util.List)
		 */
		@JsonIgnore
		public void setEventTypes(String... eventTypes) {
			List<String> list = new ArrayList<String>();
			for (String eventType : eventTypes) {
				list.add(eventType);
			}
			setEventTypes(list);
		}
		
		/**
		 * Get the query filters of the query
		 */
		public List<QueryFilter> getQueryFilters() {
			return queryFilters;
		}
		
		/**
		 * Set the query filters
		 */
		@JsonProperty("queryFilters")
		public void setQueryFilters(List<QueryFilter> queryFilters) {
			this.queryFilters = queryFilters;		
		}
		
		/**
		 * @see com.ibm.mobile.analytics.sdk.model.AlertDefinition.Input#setQueryFilters(java.util.List)
		 */
		@JsonIgnore
		public void setQueryFilters(QueryFilter... queryFilters) {
			List<QueryFilter> list = new ArrayList<QueryFilter>();
			for (QueryFilter queryFilter : queryFilters) {
				list.add(queryFilter);
			}
			setQueryFilters(list);		
		}
		
		/**
		 * Get the analytics attribute to calculate the average on
		 */
		public String getTerm() {
			return term;
		}
		
		/**
		 * Set the analytics attribute to calculate the average on
		 */
		public void setTerm(String term) {
			this.term = term;
		}
		
		/**
		 * Get the value to calculate the average on
		 */
		public String getValue() {
			return value;
		}
		
		/**
		 * Set the value to calculate the average on
		 */
		public void setValue(String value) {
			this.value = value;
		}
		
		/**
		 * Get the adapter name to query
		 */
		public String getAdapterName() {
			return adapterName;
		}
		
		/**
		 * Set the adapter name to query
		 */
		public void setAdapterName(String adapterName) {
			this.adapterName = adapterName;
		}
		
		/**
		 * Get the source of the query
		 */
		public JSONObject getSource() {
			return source;
		}
		
		/**
		 * Set the source of the query
		 */
		public void setSource(JSONObject source) {
			this.source = source;
		}
	}

}
