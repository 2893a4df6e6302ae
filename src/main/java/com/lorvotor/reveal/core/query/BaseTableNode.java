/*
 * Abstract query node for a table-producing query, holding its defines list, projection, from
 * clause, search condition, sort specification, limit and offset. Every part is set once by the
 * constructor through private setters, so a node is not changed after creation; subclasses supply
 * a copy without the defines list.
 */
package com.lorvotor.reveal.core.query;

@SuppressWarnings("all")
public abstract class BaseTableNode extends QueryNode {
	
	private DefinesListNode _definesList;
	private DefinesListNode setDefinesList(DefinesListNode value) {
		return _definesList = value;
	}
	public DefinesListNode getDefinesList() {
		return _definesList;
	}
	
	
	private ProjectionNode _projection;
	private ProjectionNode setProjection(ProjectionNode value) {
		return _projection = value;
	}
	public ProjectionNode getProjection() {
		return _projection;
	}
	
	
	private FromNode _from;
	private FromNode setFrom(FromNode value) {
		return _from = value;
	}
	public FromNode getFrom() {
		return _from;
	}
	
	
	private ExpressionNode _searchCondition;
	private ExpressionNode setSearchCondition(ExpressionNode value) {
		return _searchCondition = value;
	}
	public ExpressionNode getSearchCondition() {
		return _searchCondition;
	}
	
	
	private SortSpecificationListNode _sortSpecificationList;
	private SortSpecificationListNode setSortSpecificationList(SortSpecificationListNode value) {
		return _sortSpecificationList = value;
	}
	public SortSpecificationListNode getSortSpecificationList() {
		return _sortSpecificationList;
	}
	
	
	/**
	 * Boxed Number, so the limit, like the offset below, may be null; nothing here checks its
	 * range.
	 */
	private Number _limit;
	private Number setLimit(Number value) {
		return _limit = value;
	}
	public Number getLimit() {
		return _limit;
	}
	
	
	private Number _offset;
	private Number setOffset(Number value) {
		return _offset = value;
	}
	public Number getOffset() {
		return _offset;
	}
	

	
	/**
	 * Protected, so only subclasses construct it; each argument is stored as given with no null
	 * check.
	 */
	protected BaseTableNode(
			DefinesListNode definesList
			, ProjectionNode projection
			, FromNode from
			, ExpressionNode searchCondition
			, SortSpecificationListNode sortSpecificationList
			, Number limit
			, Number offset
			) {
		setDefinesList(definesList);
		setProjection(projection);
		setFrom(from);
		setSearchCondition(searchCondition);
		setSortSpecificationList(sortSpecificationList);
		setLimit(limit);
		setOffset(offset);
	}
	
	
	/**
	 * Subclasses return a table node without its defines list, kept as a BaseTableNode by the
	 * return type.
	 */
	public abstract BaseTableNode queryNodeClearingDefineList();
	
}
