/*
 * Lists the children of a folder in the local-file data source as metadata items, on the context's
 * task executor. A data-source parent lists the configured root folder with a synthetic Samples
 * folder first. The Samples id lists bundled sample files from the classpath. Any other id loses
 * its local: or resource: prefix and is resolved under the root. Item ids double as URI
 * properties, which LocalResourceProvider.loadResource resolves when content is requested.
 */
package com.lorvotor.reportplus.datalayer.providers.local;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderChildrenRequest;
import com.lorvotor.reportplus.datalayer.api.ResourceItemMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.BaseResourceMetadataProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class LocalResourceMetadataProvider extends BaseResourceMetadataProvider {
	/**
	 * Set by the constructor but read by no method here; inside getChildren the context parameter
	 * shadows it.
	 */
	private IDataLayerContext context;

	public LocalResourceMetadataProvider(IDataLayerContext context) {
		this.context = context;
	}
	
	/**
	 * Falls back to this class when LocalResourceProvider.setResourcesClass was never called, so
	 * "/Samples" is looked up through this class.
	 */
	private Class getResourcesClass() {
		Class res = LocalResourceProvider.getConfiguredResourcesClass();
		return res != null ? res : getClass();
	}

	@Override
	protected String getProviderId() {
		// Same key that LocalResourceProvider.getRootPath uses to read the RootFolder setting.
		return "LOCALFILE";
	}

	@Override
	protected String getMainProviderIcon() {
		return null;
	}
	
	@Override
	public TaskHandle getChildren(IDataLayerContext context,
			final MetadataProviderChildrenRequest request,
			final DataLayerMetadataItemListSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {

		// The listing runs asynchronously, and the handle returned below is made independently of
		// that task.
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
		
			@Override
			public void invoke() {
				// Only the subfolder case sets parentPath, so root entries get ids like
				// local:/name.
				boolean isSamplesFolder = false;
				boolean isRoot = false;
				String parentPath = "";
				String directoryPath = null;
				
				MetadataItem parentItem = request.getParentItem();
				BaseDataSource dataSource = request.getDataSource();				

				if(parentItem.getItemType().equals("METADATA-ITEM-TYPE-DATASOURCE")) {
					isRoot = true;
					directoryPath = LocalResourceProvider.getRootPath(context);
				} else {
					// Checked before getPath, so the Samples folder is never looked up on disk.
					if(parentItem.getId().equals("resource:/Samples")) {
						isSamplesFolder = true;
					} else {
						parentPath = getPath(parentItem.getId());
						directoryPath = combinePaths(LocalResourceProvider.getRootPath(context), parentPath);
					}
				}

				ArrayList<MetadataItem> children = new ArrayList<MetadataItem>();	
				if(isSamplesFolder) {
					InputStream listStream = getResourcesClass().getResourceAsStream("/Samples");
					List<String> files = null;

					if (listStream != null) {
						files = readFileNames(listStream);
					} if (files == null) {
						files = new ArrayList<String>(sampleFiles);
					}

					for (String fileName : files) {
						ResourceItemMetadata sampleFileItem = createSampleFileItem(dataSource, fileName);
						children.add(BaseResourceMetadataProvider.processFileItem(context, request.getContext(), sampleFileItem, request.getCacheSettings()));
					}

				} else {
					if(isRoot) {
						// Added even when the root folder is missing, so a root listing always
						// holds at least Samples.
						MetadataItem samplesFolderItem = createSamplesFolderItem(dataSource);
						children.add(samplesFolderItem);
					}

					File directory = new File(directoryPath);
					// The normalized directory must stay under the root folder. A parent id such
					// as "local:/../x" resolves outside it and lists no files.
					if(directory.exists() && directory.isDirectory() && isInsideFolder(LocalResourceProvider.getRootPath(context), directory)) {
						File[] files = directory.listFiles();
						// listFiles gives null on an I/O error; that yields no entries. Its order
						// is not guaranteed, so children come in file system order.
						if (files == null) {
							files = new File[0];
						}
						for (File file : files) {
							if(file.isDirectory()) {
								MetadataItem folderItem = createFolderItem(dataSource, parentPath, file.getName());
								children.add(folderItem);
							} else {
								ResourceItemMetadata fileItem = createFileItem(dataSource, parentPath, file.getName());
								children.add(BaseResourceMetadataProvider.processFileItem(context, request.getContext(), fileItem, request.getCacheSettings()));
							}
						}
					}

				}
				
				// Gets an empty list, or only Samples at the root, when the directory is missing
				// or outside the root.
				handler.invoke(children);
			}
		}, errorHandler);

		return new TaskHandle();
	}

	private static MetadataItem createSamplesFolderItem(BaseDataSource dataSource) {
		MetadataItem metadataItem = new MetadataItem();
		metadataItem.setDataSource(dataSource);
		metadataItem.setDisplayName("Samples");
		metadataItem.setHasData(false);
		metadataItem.setHasResource(false);
		metadataItem.setIsContainer(true);
		metadataItem.setId("resource:/Samples");
		metadataItem.setItemType("METADATA-ITEM-TYPE-FOLDER");

		return metadataItem;
	}

	/**
	 * Joins with exactly one slash at the seam: "./" and "/Reports" give "./Reports", and "data"
	 * and "Reports" give "data/Reports".
	 */
	private static String combinePaths(String path1, String path2) {
		String res = null;
		if (path1.endsWith("/")) {
			if (path2.startsWith("/")) {
				res = path1 + path2.substring(1);
			} else {
				res = path1 + path2;
			}
		} else {
			if (path2.startsWith("/")) {
				res = path1 + path2;
			} else {
				res = path1 + "/" + path2;
			}
		}
		return res;
	}

	/**
	 * Both paths are made absolute and normalized, so ".." segments resolve before comparing.
	 * Path.startsWith compares whole name elements, so /data2 is not inside /data. An empty root
	 * means the working directory, and a path that cannot be parsed counts as outside.
	 */
	private static boolean isInsideFolder(String basePath, File file) {
		try {
			Path base = Paths.get(basePath.length() == 0 ? "." : basePath).toAbsolutePath().normalize();
			Path target = file.toPath().toAbsolutePath().normalize();
			return target.startsWith(base);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Ids with neither prefix come back unchanged and are treated as a path under the root.
	 */
	private static String getPath(String uri) {
		if (uri.startsWith("local:")) {
			return uri.substring("local:".length());
		} else if (uri.startsWith("resource:")) {
			return uri.substring("resource:".length());
		} else {
			return uri;
		}
	}

	/**
	 * Used when no /Samples list resource is found or it fails to read.
	 */
	private static List<String> sampleFiles = new ArrayList<String>();

	static {
		sampleFiles.add("HR Dataset_2016.xlsx");
		sampleFiles.add("UpMedia.xlsx");
	}

	/**
	 * Each line is trimmed and kept in order, blank lines included; the platform default charset
	 * applies. Any exception prints its stack trace and returns null.
	 */
	private static List<String> readFileNames(InputStream input) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
			List<String> res = new ArrayList<String>();
			String line = null;
			while ((line = reader.readLine()) != null) {
				res.add(line.trim());
			}
			return res;
		} catch (Exception exc) {
			exc.printStackTrace();
			return null;
		}
		
	}

	/**
	 * Takes the text after the last dot: "a.tar.gz" gives "gz", and a name with no dot gives null,
	 * which goes straight to getContentType.
	 */
	private static String getFileExtension(String fileName) {
		String extension = null;
		int idx = fileName.lastIndexOf('.');
		if (idx < 0) {
			return null;
		}
		extension = fileName.substring(idx + 1);
		return extension;
	}

	/**
	 * The id and URI resource:/Samples/<name> let loadResource strip the prefix and find the file
	 * on the classpath.
	 */
	private static ResourceItemMetadata createSampleFileItem(BaseDataSource dataSource, String fileName) {
		// data source item
		DataSourceItem dsItem = new DataSourceItem();
		dsItem.setDataSourceId(dataSource.getId());
		dsItem.setHasAsset(true);
		dsItem.setHasTabularData(false);
		dsItem.setTitle(fileName);
		dsItem.setId("resource:/Samples/" + fileName);
		dsItem.getProperties().setObjectValue("URI", dsItem.getId());
		
		ResourceItemMetadata fileItem = new ResourceItemMetadata();
		fileItem.setDisplayName(fileName);
		fileItem.setContentType(getContentType(getFileExtension(fileName)));
		fileItem.setDataSource(dataSource);
		fileItem.setItemType("METADATA-ITEM-TYPE-FILE");
		fileItem.setHasData(false);
		fileItem.setHasResource(true);
		fileItem.setId(dsItem.getId());
		fileItem.setDataSourceItem(dsItem);

		return fileItem;
	}

	private static MetadataItem createFolderItem(BaseDataSource dataSource, String parentPath, String folderName) {
		MetadataItem folderItem = new MetadataItem();
		folderItem.setDisplayName(folderName);
		// parentPath is "" at the root, so ids read "local:/Reports" there and
		// "local:/Reports/Q1" one level down.
		folderItem.setId("local:" + parentPath + "/" + folderName);
		folderItem.setDataSource(dataSource);
		folderItem.setItemType("METADATA-ITEM-TYPE-FOLDER");
		folderItem.setIsContainer(true);
		return folderItem;
	}

	/**
	 * The URI mirrors the id, e.g. parentPath "/Reports" and "a.xlsx" give local:/Reports/a.xlsx,
	 * which loadResource joins with the root folder.
	 */
	private static ResourceItemMetadata createFileItem(BaseDataSource dataSource, String parentPath, String fileName) {
		// data source item
		DataSourceItem dsItem = new DataSourceItem();
		dsItem.setDataSourceId(dataSource.getId());
		dsItem.setHasAsset(true);
		dsItem.setHasTabularData(false);
		dsItem.setTitle(fileName);
		dsItem.setId("local:" + parentPath + "/" + fileName);
		dsItem.getProperties().setObjectValue("URI", dsItem.getId());

		ResourceItemMetadata fileItem = new ResourceItemMetadata();
		fileItem.setContentType(getContentType(getFileExtension(fileName)));
		fileItem.setDisplayName(dsItem.getTitle());
		fileItem.setId(dsItem.getId());
		fileItem.setDataSource(dataSource);
		fileItem.setItemType("METADATA-ITEM-TYPE-FILE");
		fileItem.setHasResource(true);
		fileItem.setDataSourceItem(dsItem);

		return fileItem;
	}
}
