/*
 * Presents a RestApiConfiguration's provider fields as a cube of dimensions and measures for
 * metadata consumers. getCube builds the cube on the task execution service obtained from the
 * service locator and passes it to the handler; failures go to the error handler. When a date
 * field name is given, only the date-typed dimension field with exactly that name becomes a date
 * dimension, and fields named "<dateFieldName>.<level>" supply its hierarchy levels. Other
 * date-typed dimension fields are then left out of the cube.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardXmlaDimensionEnumType;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.ITaskExecutionService;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reveal.core.IServiceLocator;
import com.lorvotor.reveal.core.mdm.Attribute;
import com.lorvotor.reveal.core.mdm.Cube;
import com.lorvotor.reveal.core.mdm.Dimension;
import com.lorvotor.reveal.core.mdm.IMdmMetadataProvider;
import com.lorvotor.reveal.core.mdm.Measure;

import java.util.ArrayList;

public class RestApiConfigurationCubeAdapter implements IMdmMetadataProvider {

    private RestApiConfiguration configuration;
    /**
     * Null means every dimension field becomes its own dimension, with no date hierarchy.
     */
    private String dateFieldName;

    public RestApiConfigurationCubeAdapter(
        RestApiConfiguration configuration,
        String dateFieldName) {
        this.configuration = configuration;
        this.dateFieldName = dateFieldName;
    }

    /**
     * Gives the asynchronous block a holder through which it reaches the caller's handler.
     */
    class GetCubeHandlerHolder {
        public ObjectBlock handler;
    }

    /**
     * Returns a new TaskHandle as soon as the work is scheduled; the cube arrives later through
     * the handler.
     */
    @Override
    public TaskHandle getCube(IServiceLocator serviceLocator, BaseDataSource ds, BaseDataSourceItem dsItem, ObjectBlock handler, DataLayerErrorBlock errorHandler) {
        GetCubeHandlerHolder holder = new GetCubeHandlerHolder();
        holder.handler = handler;
        ITaskExecutionService taskExecutor = (ITaskExecutionService) serviceLocator.getService(ITaskExecutionService.class);
        taskExecutor.executeAsync(new DataLayerAsyncBlock() {
            public void invoke() {
                Cube cube = new Cube();
                ArrayList fields = configuration.getProviderFields();
                for (int i = 0; i < fields.size(); i++) {
                    RestApiProviderField f = (RestApiProviderField) fields.get(i);
                    Object cubeItem = null;
                    // The dimension check comes first, so a field flagged as both becomes only a
                    // dimension; a field flagged as neither is skipped.
                    if (f.getIsDimension()) {
                        // With a date field name set, a date-typed field is added only when its
                        // name matches exactly; all others, including level fields such as
                        // "OrderDate.Year", get no top-level item.
                        if (dateFieldName != null && DashboardModelUtils.isDateBasedDataType(f.getType())) {
                            if (dateFieldName != null && f.getProviderName().equals(dateFieldName)) {
                                Dimension dateDimension = new Dimension();
                                cubeItem = dateDimension;
                                dateDimension.setDimensionType(DashboardXmlaDimensionEnumType.DATE);
                                dateDimension.setFormatAsDate(Dimension.formatAsDateFromType(f.getType()));
                                dateDimension.setHierarchyLevels(getLevelsForHierarchy(dateFieldName));
                            }
                        }
                        else {
                            // With no date field name, date-typed fields become DATE dimensions
                            // and all other fields become REGULAR dimensions.
                            Dimension dim = new Dimension();
                            cubeItem = dim;
                            dim.setDimensionType(DashboardModelUtils.isDateBasedDataType(f.getType()) ? DashboardXmlaDimensionEnumType.DATE : DashboardXmlaDimensionEnumType.REGULAR);
                            dim.setFormatAsDate(Dimension.formatAsDateFromType(f.getType()));
                        }
                    }
                    else if (f.getIsMeasure()) cubeItem = new Measure();
                    // Every item added gets its ID, label, category and description from the
                    // provider field.
                    if (cubeItem != null) {
                        ((Attribute)cubeItem).setId(f.getProviderName());
                        ((Attribute)cubeItem).setDisplayName(f.getProviderLabel());
                        ((Attribute)cubeItem).setCategory(f.getCategory());
                        ((Attribute)cubeItem).setDescription(f.getDescription());
                        cube.getAttributes().add((Attribute)cubeItem);
                    }
                }
                holder.handler.invoke(cube);
            }
        }, errorHandler);
        return new TaskHandle();
    }

    /**
     * Matches fields by the prefix name plus "."; for "OrderDate", "OrderDate.Year" matches but
     * "OrderDate" and "OrderDateX" do not. Levels keep field-list order and are all typed DATE.
     */
    private ArrayList<Dimension> getLevelsForHierarchy(String hierarchyUniqueName) {
        ArrayList<Dimension> levels = new ArrayList<Dimension>();
        ArrayList fields = this.configuration.getProviderFields();
        for (int i = 0; i < fields.size(); i++) {
            RestApiProviderField f = (RestApiProviderField) fields.get(i);
            if (NativeStringUtility.startsWith(f.getProviderName(), hierarchyUniqueName + ".")) {
                Dimension dim = new Dimension();
                dim.setId(f.getProviderName());
                dim.setDisplayName(f.getProviderLabel());
                dim.setCategory(f.getCategory());
                dim.setDescription(f.getDescription());
                dim.setDimensionType(DashboardXmlaDimensionEnumType.DATE);
                levels.add(dim);
            }
        }
        return levels;
    }
}
