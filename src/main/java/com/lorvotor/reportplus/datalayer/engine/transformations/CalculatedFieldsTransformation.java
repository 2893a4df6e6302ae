/*
 * Adds calculated columns to a dataset and caches the result. The public transform first builds a
 * cache key from the request and the calculated fields, then runs the work through
 * TaskExecutionUtility under that key: it checks the dataset cache and computes only on a miss.
 * The computation widens the input schema with one column per calculated field and infers each
 * field's type in dependency order, writing that type back onto the shared Field objects. It then
 * runs aggregations, copies the input rows through a CalculatedFieldsDataLoader into a new loader,
 * and stores the resulting dataset in the cache. sortCalculatedFields builds the
 * dependency-ordered list that the constructor expects as its second argument.
 */
package com.lorvotor.reportplus.datalayer.engine.transformations;

import com.lorvotor.controls.Action__1;
import com.lorvotor.controls.Action__2;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DashboardContext;
import com.lorvotor.reportplus.datalayer.DataLayerCacheKeySuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerCachedTransformDatasetSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTransformDatasetSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationBlock;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationCompletionBlock;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.TabularDataServiceRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.BaseSqlQueryGenerator;
import com.lorvotor.reportplus.datalayer.engine.CacheKeyGenerator;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.TaskExecutionUtility;
import com.lorvotor.reportplus.datalayer.engine.TransformDataset;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluator;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExpressionParser;
import com.lorvotor.reportplus.datalayer.engine.util.DirectedGraph;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CalculatedFieldsTransformation implements IDatasetTransformation {

	/**
	 * Fields in their given order. Used for the cache key and for the order in which calculated
	 * columns are appended to the schema.
	 */
	private ArrayList<Field> calculatedFields;
	/**
	 * Dependency-ordered fields, such as sortCalculatedFields returns. Type inference and the
	 * loader walk this list so that a field is handled after the calculated fields it references.
	 */
	private ArrayList<Field> sortedCalculatedFields;
	
	public String getTransformationName() {
		return "CalculatedFieldsTransformation";
	}
	
	public CalculatedFieldsTransformation(ArrayList<Field> calculatedFields, ArrayList<Field> sortedCalculatedFields) {
		this.calculatedFields = calculatedFields;
		this.sortedCalculatedFields = sortedCalculatedFields;
	}
	
	/**
	 * Returns at once with an empty handle. The real task is attached to it only after the cache
	 * key arrives asynchronously, so the handle's internal task stays unset until then.
	 */
	public TaskHandle transform(final IDataLayerContext context, final TabularDataServiceRequest request, final TransformDataset transformDataset,
			final DataLayerTransformDatasetSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
		
		final TaskHandle capturedTask = new TaskHandle();
		
		// Paging values are null when there is no widget request. They feed the key so that
		// different pages of the same data do not share a cache entry.
		final Number pagingPageSize = (request.getWidgetRequest() == null ? null : request.getWidgetRequest().getPagingPageSize());
		final Number pagingStartIndex = (request.getWidgetRequest() == null ? null : request.getWidgetRequest().getPagingStartIndex());
		CacheKeyGenerator.getCacheKeyWithFilters(context, request.getRequestContext(), request.getDataSource(), 
			request.getDataSpec().getDataSourceItem(), request.getRequestContext().getDataSources(), this.calculatedFields, null, true, false, 
			request.getMaxRows(), pagingPageSize, pagingStartIndex,
			new DataLayerCacheKeySuccessBlock() {
				public void invoke(String cacheKey, Calendar resourceLastModified) {
					request.getRequestContext().getExecutionInfo().addLogEntry("calculationsCacheKey", cacheKey);
					request.getCacheSettings().setResourceLastModified(resourceLastModified);

					// Prefixing the input dataset's key means the same calculations over different
					// inputs get different keys.
					String updatedCacheKey = transformDataset.getDataset().getCacheKey() + cacheKey;
					capturedTask.setInternalTask(transform(context, request, transformDataset, updatedCacheKey, 
						handler, errorHandler));
			   }
			}, errorHandler);
		
		return capturedTask;
	}
	
	/**
	 * Builds the same schema and loader as a real calculation but with no row or db loader, only
	 * to produce SQL select expressions for the calculated fields.
	 */
	public ArrayList<String> getSelectClause(IDataLayerContext context, DatasetMetadata metadata, 
		BaseSqlQueryGenerator queryGenerator, HashMap globalVariablesContext, DataLayerErrorBlock errorHandler) {
		
		ArrayList<TableSchemaColumn> outputSchema = getOutputSchema(metadata, this.calculatedFields, this.sortedCalculatedFields, globalVariablesContext);
		final CalculatedFieldsDataLoader calculationLoader = new CalculatedFieldsDataLoader(context, null, null, 
			outputSchema, this.sortedCalculatedFields, globalVariablesContext);

		return calculationLoader.getSelectClause(context, queryGenerator, errorHandler);
	}

	/**
	 * Passes null to the handler when either skip flag is set, which callers treat exactly like a
	 * cache miss.
	 */
	private static void getCachedDataset(IDataLayerContext context, final TabularDataServiceRequest request, String cacheKey,
		final DataLayerCachedTransformDatasetSuccessBlock handler, final DataLayerErrorBlock errorHandler) {

		if (request.getCacheSettings().getSkipCache() || request.getCacheSettings().getSkipDatasetCache()) {
			handler.invoke(null);
			return;
		}

		context.getCache().getDatasetCache().getCachedDataset(cacheKey, request.getCacheSettings().getNotOlderThan(),
			request.getRequestContext().getExecutionInfo(), new DataLayerCachedTransformDatasetSuccessBlock() {
				public void invoke(Object cachedDataset) {
					if (cachedDataset != null) {
						request.getRequestContext().getExecutionInfo().setCalculatedDatasetCacheHit(true);
					}
					handler.invoke(cachedDataset);
				}
			}, errorHandler);
	}
	
	/**
	 * Three callbacks go to the executor: a cache lookup, the computation to run when the lookup
	 * gives nothing, and the delivery of the result. Errors from either path go to the final
	 * ObjectBlock.
	 */
	private TaskHandle transform(final IDataLayerContext context, final TabularDataServiceRequest request, final TransformDataset transformDataset,
		final String cacheKey, final DataLayerTransformDatasetSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
		
	    // Captured before execute so that CalculatedDatasetWait measures the delay until the
	    // computation actually starts, including any queueing under the unique key.
	    final long capturedStartTime = NativeDataLayerUtility.getCurrentTime();
		
		return TaskExecutionUtility.getInstance().execute(context.getTaskExecutor(), "calcdataset:" + cacheKey,
			new Action__2<Action__1<Object>, Boolean>() {
				public void invoke(final Action__1<Object> cacheCallback, final Boolean runningUniqueOperation) {
					final boolean capturedRunningUniqueOperation = runningUniqueOperation;
					CalculatedFieldsTransformation.getCachedDataset(context, request, cacheKey,
						new DataLayerCachedTransformDatasetSuccessBlock() {
							public void invoke(Object cachedTabularData) {
								// This metric counts only cache hits found while a unique
								// operation is running. Hits found outside one are recorded only
								// by getCachedDataset's flag.
								if (capturedRunningUniqueOperation && cachedTabularData != null) {
									request.getRequestContext().getExecutionInfo().
										addMetric("CalculatedDataset_cacheHitInUniqueOperation", 1.0);
								}
								cacheCallback.invoke(cachedTabularData);
							}
						}, new DataLayerErrorBlock() {
							public void invoke(ReportPlusError e) {
								// The error goes to the same callback as a dataset. The
								// ObjectBlock at the end casts it back to ReportPlusError.
								cacheCallback.invoke(e);
							}
						});
				}
			}, 
			new TEUniqueOperationBlock() {
				public void invoke(final TEUniqueOperationCompletionBlock finishBlock) {
                    request.getRequestContext().getExecutionInfo().addMetric("CalculatedDatasetWait", 
                        NativeDataLayerUtility.getElapsedMilliseconds(capturedStartTime));
					
					calculateFields(context, request.getRequestContext(), cacheKey, transformDataset,
						new DataLayerTransformDatasetSuccessBlock() {
							public void invoke(Object tDataset) {
								finishBlock.invoke(true, tDataset);
							}
						}, new DataLayerErrorBlock() {
							public void invoke(ReportPlusError e) {
								finishBlock.invoke(false, e);
							}
						});
				}
			}, 
			new Action__2<Object, Boolean> () {
				public void invoke(Object o, Boolean ownsResult) {
					// When this caller does not own the result, it gets a fresh TransformDataset
					// wrapping only the dataset, with null transposed fields, so it does not hold
					// the owner's wrapper.
					if (ownsResult) {
						handler.invoke(o);
					}
					else {
						handler.invoke(new TransformDataset(((TransformDataset)o).getDataset(), null));
					}
				}
			}, new ObjectBlock() {
				public void invoke(Object e) {
					errorHandler.invoke((ReportPlusError)e);
				}
			});
	}
	
	/**
	 * Chains three asynchronous steps: aggregations, then the row copy, then the cache insert.
	 * Each step reports failures to errorHandler, and handler runs only after all three succeed.
	 */
	private void calculateFields(final IDataLayerContext context, final RequestContext requestContext, final String cacheKey, 
		final TransformDataset transformDataset, final DataLayerTransformDatasetSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
		
		HashMap globalVariablesContext = CalculatedFieldsTransformation.globalVariablesContextWithUserTimeZone(requestContext);
		ArrayList<TableSchemaColumn> outputSchema = CalculatedFieldsTransformation.getOutputSchema(transformDataset.getDataset().getMetadata(), 
			this.calculatedFields, this.sortedCalculatedFields, globalVariablesContext);
		// The output schema lists the input columns first and the calculated columns after them.
		// Only the calculated columns past the current transposed-field count are appended.
		if (transformDataset.getTransposedFields() != null) {
			//Add the calculated fields to the transposed fields
			CalculatedFieldsTransformation.addCalcFieldsToTransposedFields(outputSchema, transformDataset);			
		}
		
		final IDataLoader capturedDbLoader = context.getDataset().getNewDataLoader(false, true, requestContext.getUserContext());
		final IDataRow dbRow = capturedDbLoader.prepare(outputSchema, context, errorHandler);
		// A null row from prepare ends the calculation here, without calling handler.
		if (dbRow == null) {
			return;
		}

		final CalculatedFieldsDataLoader capturedCalculationLoader = new CalculatedFieldsDataLoader(context, dbRow, capturedDbLoader, 
			outputSchema, this.sortedCalculatedFields, globalVariablesContext);

		capturedCalculationLoader.calculateAggregations(context, requestContext, transformDataset, null, 0, new DataLayerSuccessBlock() {
			public void invoke() {
				transformDataset.getDataset().copyToLoader(context, requestContext, capturedCalculationLoader, new DataLayerSuccessBlock() {
					public void invoke() {
						IDataset calcDataset = capturedDbLoader.getDataset();
						// The handler receives the object the cache returns, cast to
						// TransformDataset, rather than calcDataset itself.
						context.getCache().getDatasetCache().addDataset(cacheKey, calcDataset, new DataLayerCachedTransformDatasetSuccessBlock() {
							public void invoke(Object cachedDataset) {
								handler.invoke((TransformDataset)cachedDataset);		
							}
						}, errorHandler);	
					}
				}, errorHandler);
			}
		}, errorHandler);
	}
	
	/**
	 * Returns the dashboard's own global-variables map, mutated in place with _userTimeZone when a
	 * time zone is set. Any other context yields null.
	 */
	private static HashMap globalVariablesContextWithUserTimeZone(RequestContext requestContext) {
		if (requestContext instanceof DashboardContext) {
			HashMap gvc = ((DashboardContext)requestContext).getGlobalVariablesContext();
			if (requestContext.getUserTimeZone() != null) {
				gvc.put("_userTimeZone", requestContext.getUserTimeZone());
			}
			return gvc;
		}
		return null;
	}
	
	private static ArrayList<TableSchemaColumn> getOutputSchema(DatasetMetadata metadata, ArrayList<Field> calculatedFields, 
		ArrayList<Field> sortedCalculatedFields, HashMap globalVariablesContext) {
		
		// Input columns come first, then one STRING1 placeholder per calculated field. The label
		// falls back to the field name when it is null.
		ArrayList<TableSchemaColumn> schema = DatasetMetadata.getSchemaFromDatasetFields(metadata.getFields());
		for (Field f : calculatedFields) {
			schema.add(new TableSchemaColumn(f.getFieldName(), 
				f.getFieldLabel() == null ? f.getFieldName() : f.getFieldLabel(), DashboardDataType.STRING1));
		}
		// Replaces the STRING1 placeholders with the inferred types.
		CalculatedFieldsTransformation.fixTypeForCalculatedFields(schema, sortedCalculatedFields, globalVariablesContext);
		
		return schema;
	}
	
    private static void fixTypeForCalculatedFields(ArrayList<TableSchemaColumn> schema, ArrayList<Field> sortedCalculatedFields,
    	HashMap globalVariablesContext) {
    	
		// Maps each column name to its type. Expression typing reads this map, and it is updated
		// as each field is resolved.
		final HashMap columnTypes = new HashMap();
        for (TableSchemaColumn column : schema) {
        	columnTypes.put(column.getName(), column.getType());
        }
        
        // Order matters here. Each resolved type is put into the map before the next field is
        // typed, so a field B = A + 1 sees A's inferred type instead of the STRING1 placeholder.
        // The Field objects themselves are also updated.
        for (Field f : sortedCalculatedFields) {
            DashboardDataType resultType = ExprEvaluator.getResultType(f.getExpression(), columnTypes, globalVariablesContext);
            f.setFieldType(resultType);
            columnTypes.put(f.getFieldName(), resultType);
        }
        
		// Writes the final types back to every column. Input columns keep their types, because
		// their map entries are only overwritten if a calculated field has the same name.
		for (TableSchemaColumn column : schema) {
			column.setType((DashboardDataType)columnTypes.get(column.getName()));			
		}
    }
    
    /**
     * Assumes the first transposed-fields-count columns of the schema match the existing
     * transposed fields. For example, 3 transposed fields and a 5-column schema append Field
     * entries for columns 3 and 4.
     */
    private static void addCalcFieldsToTransposedFields(ArrayList<TableSchemaColumn> outputSchema, TransformDataset transformDataset) {
        for (int i = transformDataset.getTransposedFields().size(); i < outputSchema.size(); i++) {
            Field newField = new Field();
            newField.setFieldName(outputSchema.get(i).getName());
            newField.setFieldLabel(outputSchema.get(i).getLabel());
            newField.setFieldType(outputSchema.get(i).getType());
            transformDataset.getTransposedFields().add(newField);
        }
    }
    
    /**
     * Mutable holder so the anonymous parse-error block can read which field is being parsed when
     * the error fires.
     */
    static class SortCalculatedFieldsCaptures { 
    	public Field currentField;
    	public DataLayerErrorBlock errorHandler;
	}
	
    /**
     * Returns the fields ordered by the graph's dependency analysis. Returns null after reporting
     * an error when an expression fails to parse or the references form a cycle.
     */
    public static ArrayList<Field> sortCalculatedFields(ArrayList<Field> calculatedFields, DataLayerErrorBlock errorHandler) {
		final SortCalculatedFieldsCaptures captures = new SortCalculatedFieldsCaptures();
		captures.errorHandler = errorHandler;
		
		HashMap calcMap = new HashMap();
		
        DirectedGraph graph = new DirectedGraph();
        for (Field f : calculatedFields) {
            graph.addNode(f.getFieldName());
            // If two fields share a name, the map keeps the last one, so only one of them can
            // appear in the result.
            calcMap.put(f.getFieldName(), f);
        }
        
        captures.currentField = null;
        
        // Adds an edge from a field to each calculated field it references. References to ordinary
        // dataset columns create no edge.
        for (Field f : calculatedFields) {
        	captures.currentField = f;
        	ArrayList<String> references = ExpressionParser.getReferencedColumns(captures.currentField.getExpression(), 
        		new DataLayerErrorBlock() {
            		public void invoke(ReportPlusError parseError) {
                		captures.errorHandler.invoke(new ReportPlusError(ReportPlusErrorCode.OTHER, "Parsing failed for field " + captures.currentField.getFieldName() + 
                			" (" + captures.currentField.getExpression() + "), parsing failed: " + parseError.getErrorMessage(), parseError.getNativeError()));
            		}
           		});
        	
        	// A null list means parsing failed and the error block has already reported it with
        	// the field name and expression.
        	if (references == null) {
        		return null;
        	}
        	
            for (String r : references) {
                if (calcMap.containsKey(r)) {
					graph.addEdge(captures.currentField.getFieldName(), r);
                } 
            }
        }
        
        ArrayList<String> sortedFieldNames = new ArrayList<String>();
        ArrayList<String> cycleFieldNames = new ArrayList<String>();
        // Fills sortedFieldNames with the evaluation order, or cycleFieldNames with the fields in
        // a cycle when it returns false.
        boolean ok = graph.analyzeDependencies(sortedFieldNames, cycleFieldNames);
        if (!ok) {
        	errorHandler.invoke(new ReportPlusError("Invalid references found: " + EngineUtility.stringListToString(cycleFieldNames)));
            return null;
        }
        
        ArrayList<Field> sortedFields = new ArrayList<Field>();
        for (String fieldName : sortedFieldNames) {
        	sortedFields.add((Field)calcMap.get(fieldName));
        }
        

       return sortedFields;
    }
}
