package com.telvizo.variants.Algorithms.params;

/*
filter string  |    |  FILTER    |    |   <field><comparison-operator><value><function-operator><top-n-field><: <number> of top values to retain>
*/
public class FilterCondition
{
	
	public String field = null;
	public String value = null;
	public String operator = null;
	public String function = null;
	public int rank = -1;
	/**
	 * constructor for the filter class
	 * @param field the field to filter on 
	 * @param value the comparison value or field to filter on
	 * @param operator the comparison operator
	 * @param function compound filter
	 * @param rank rank to filter on
	 */
	public FilterCondition(String field, String value, String operator,
			String function, int rank) {
		if (Validate(field, value, operator,function, rank))
		{
			this.field = field;
			this.value = value;
			this.operator = operator;
			this.function = function;
			this.rank = rank;
		}
		else
		{
			throw new IllegalArgumentException(INVALID_ARGUEMENT_TO_FILTER_CONDITION);
		}
	}
	
	
	/***
	 * convenience constructor for the filtercondition
	 */
	public FilterCondition(String [] args)
	{
		if (args.length != 5)
			throw new IllegalArgumentException(INVALID_CONDITION_WRONG_NUMBER_OF_ARGUMENTS);
		
		this.field = args[0];
		this.operator = args[1];
		this.value = args[2];
		this.function = args[3];
		// A rank that is not a number throws NumberFormatException before Validate runs.
		this.rank = Integer.parseInt(args[4]);
		if (!Validate(this.field, this.value, this.operator,this.function, this.rank))
		{
			throw new IllegalArgumentException(INVALID_ARGUEMENT_TO_FILTER_CONDITION);
		}
	}

	/**
	 * Only rank is checked here. A negative rank is rejected and 0 is allowed.
	 */
	private boolean Validate(String field, String value, String operator,
			String function, int rank) {
		if (rank <0)
		{
			return false;
		}
		return true;
	}


	private final static String INVALID_ARGUEMENT_TO_FILTER_CONDITION ="invalid arguement to filter condition";

	private final static String INVALID_CONDITION_WRONG_NUMBER_OF_ARGUMENTS = "invalid condition: wrong number of arguments ";

	/**
	 * @return the field
	 */
	public String getField() {
		return field;
	}


	/**
	 * @param field the field to set
	 */
	public void setField(String field) {
		this.field = field;
	}


	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}


	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}


	/**
	 * @return the operator
	 */
	public String getOperator() {
		return operator;
	}


	/**
	 * @param operator the operator to set
	 */
	public void setOperator(String operator) {
		this.operator = operator;
	}


	/**
	 * @return the function
	 */
	public String getFunction() {
		return function;
	}


	/**
	 * @param function the function to set
	 */
	public void setFunction(String function) {
		this.function = function;
	}


	/**
	 * @return the rank
	 */
	public int getRank() {
		return rank;
	}


	/**
	 * @param rank the rank to set
	 */
	public void setRank(int rank) {
		// The setters skip Validate, so a negative rank can still be set after construction.
		this.rank = rank;
	}
	
	
	
	
	
}
