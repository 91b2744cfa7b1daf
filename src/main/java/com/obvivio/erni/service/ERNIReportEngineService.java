/*
 * Wraps a BIRT report engine for a web application. A singleton built from the servlet context
 * prepares the engine configuration, and setEngineContext later obtains the engine, either from
 * the shared ReportEngineManager or by starting the BIRT platform. Once the engine is set, the
 * methods open designs from the repository, save designs back, run and render reports into an
 * in-memory buffer, answer parameter-definition queries and collect distinct column values for
 * filter lists. Most operations read per-session state from ERNISessionInfo and pack it into an
 * application-context map that is handed to engine tasks and data sessions. setEngineContext must
 * run before any method that uses the engine field.
 */
package com.obvivio.erni.service;

import com.obvivio.birt.BirtViewerUtil;
import com.obvivio.common.repository.RepositoryProxy;
import com.obvivio.common.util.ExceptionUtil;
import com.obvivio.erni.IERNIConstants;
import com.obvivio.erni.context.ERNIContextParameterAccessor;
import com.obvivio.erni.context.ERNIDesignInfo;
import com.obvivio.erni.context.ERNISessionInfo;
import com.obvivio.erni.context.IERNIContext;
import com.obvivio.erni.controller.adapter.DatasetAdapterUtil;
import com.obvivio.erni.controller.adapter.helper.util.AggregationUtil;
import com.obvivio.erni.controller.adapter.util.IOUtil;
import com.obvivio.erni.controller.data.iooptimization.utility.IdentifierUtil;
import com.obvivio.erni.controller.datatype.NumberPatternUtil;
import com.obvivio.erni.exception.ExecutionException;
import com.obvivio.erni.utility.DataTypeMappingUtil;
import com.obvivio.erni.utility.ERNIValueValidator;
import com.obvivio.iportal.repository.encyc.EncycRepositoryFile;
import com.obvivio.reportapi.enginemanager.ISessionInfo;
import com.obvivio.reportapi.enginemanager.IVolumeManager;
import com.obvivio.reportapi.enginemanager.ReportEngineManager;
import com.obvivio.reportservice.VolumeManager;
import com.obvivio.repository.RepositoryException;
import com.obvivio.repository.file.IInputRepositoryFile;
import com.obvivio.repository.file.IOutputRepositoryFile;
import com.obvivio.repository.file.RepositoryFileException;
import com.obvivio.repository.file.RepositoryFileInvalidItemException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.IPlatformContext;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformFileContext;
import org.eclipse.birt.core.framework.PlatformServletContext;
import org.eclipse.birt.data.engine.api.DataEngine;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.data.adapter.api.IModelAdapter;
import org.eclipse.birt.report.data.adapter.api.IRequestInfo;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.EngineConstants;
import org.eclipse.birt.report.engine.api.HTMLActionHandler;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.HTMLServerImageHandler;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterSelectionChoice;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.IResourceLocator;
import org.eclipse.birt.report.model.api.ListingHandle;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportElementHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.SessionHandle;
import org.eclipse.birt.report.model.api.TableHandle;
import org.eclipse.birt.report.service.BirtViewerReportDesignHandle;
import org.eclipse.birt.report.service.api.IViewerReportDesignHandle;
import org.eclipse.birt.report.service.api.InputOptions;
import org.eclipse.birt.report.service.api.ParameterSelectionChoice;
import org.eclipse.birt.report.service.api.ReportServiceException;
import org.eclipse.datatools.connectivity.oda.util.ResourceIdentifiers;

public class ERNIReportEngineService
{

	/**
	 * Locator registered with ODA resource identifiers so data sources can turn a report-relative
	 * URI into a file URI on the volume's physical storage. It resolves through the volume manager
	 * and session captured at construction.
	 */
	public class JREMURILocator extends ResourceIdentifiers.URILocator
	{

		private IVolumeManager volumeManager;
		private ISessionInfo sessionInfo;

		public JREMURILocator(ResourceIdentifiers identifiers, URI uri, IVolumeManager volumeManager, ISessionInfo sessionInfo)
		{
			// Qualified superclass constructor call, needed because URILocator is an inner class
			// of ResourceIdentifiers and must be bound to that instance.
			identifiers.super(uri);
			this.volumeManager = volumeManager;
			this.sessionInfo = sessionInfo;
		}

		/**
		 * Lets the superclass resolve first, then maps the resulting logical path to a physical
		 * file URI; the result may be null when either step fails.
		 */
		protected URI resolveImpl(URI resolvedURI)
		{
			return getFilePath(super.resolveImpl(resolvedURI));
		}

		/**
		 * Public entry point that skips any other superclass logic and always goes through
		 * resolveImpl, so every resolution ends in the physical-path mapping.
		 */
		public URI resolve(URI resolvedURI)
		{
			return resolveImpl(resolvedURI);
		}

		/**
		 * Returns null rather than throwing when the repository cannot map the path or the URI
		 * cannot be built, so a failed lookup only shows up as a null URI plus WARNING log
		 * entries.
		 */
		private URI getFilePath(URI uri)
		{
			String filePath = null;
			try
			{
				File file = volumeManager.getPhysicalPath(sessionInfo, uri.getPath());
				filePath = file.getAbsolutePath();
			}
			catch (RepositoryException e)
			{
				logger.log(Level.WARNING, e.getLocalizedMessage());
				String stackTrace = ExceptionUtil.getStackTrace(e);
				logger.log(Level.WARNING, stackTrace);
				return null;
			}

			try
			{
				// The four-argument URI constructor rejects a path that does not begin with a
				// slash when a scheme is given. A physical path without a leading slash (for
				// example "vol/x") therefore becomes "/vol/x" before building "file:/vol/x".
				if (filePath != null && !filePath.startsWith("/"))
				{
					filePath = "/" + filePath;
				}

				return new URI("file", null, filePath, null);
			}
			catch (URISyntaxException e)
			{
				logger.warning(e.getLocalizedMessage());
				String stackTrace = ExceptionUtil.getStackTrace(e);
				logger.warning(stackTrace);
				return null;
			}
		}
	}

	/**
	 * Shared logger used by both this class and the inner locator.
	 */
	private static Logger logger = Logger.getLogger(ERNIReportEngineService.class.getName());
	/**
	 * Set once by initEngineInstance and returned by getInstance; it stays null until
	 * initEngineInstance has run.
	 */
	private static ERNIReportEngineService instance = null;
	/**
	 * Volatile so the unsynchronized first check in setEngineContext sees an engine fully
	 * published by another thread inside the lock.
	 */
	private volatile IReportEngine engine = null;
	/**
	 * Built by the constructor and used by getBirtEngine. It remains null when the constructor
	 * receives a null servlet context.
	 */
	private EngineConfig config = null;
	private String imageDirectory = null;
	private HTMLServerImageHandler imageHandler = null;
	/**
	 * Monitor for engine creation in setEngineContext. It is separate from the class-level lock
	 * used when creating parameter tasks.
	 */
	private Object lock;

	public static ERNIReportEngineService getInstance()
	{
		return instance;
	}

	/**
	 * Creates the singleton only on the first call; later calls return without using the new
	 * context.
	 */
	public static void initEngineInstance(ServletContext context)
		throws BirtException
	{
		if (instance != null)
		{
			return;
		} else
		{
			instance = new ERNIReportEngineService(context);
			return;
		}
	}

	/**
	 * Prepares configuration only. No engine is started here. With a null context, only the lock
	 * and the RUN_UNDER_ECLIPSE property are set, and config, imageHandler and imageDirectory stay
	 * null.
	 */
	public ERNIReportEngineService(ServletContext context)
	{
		lock = new Object();
		System.setProperty("RUN_UNDER_ECLIPSE", "false");
		if (context == null)
		{
			return;
		}
		config = new EngineConfig();
		HTMLRenderOption htmlOptions = new HTMLRenderOption();
		htmlOptions.setActionHandler(new HTMLActionHandler());
		imageHandler = new HTMLServerImageHandler();
		htmlOptions.setImageHandler(imageHandler);
		config.getEmitterConfigs().put("html", htmlOptions);
		// Resource path falls back from the value cached in VolumeManager to the
		// BIRT_RESOURCE_PATH init parameter, resolved against the web application. The result is
		// cached back so later instances reuse it.
		String resourcePath = VolumeManager.getInstance().getBIRTResourcePath();
		if (resourcePath == null)
		{
			resourcePath = context.getInitParameter("BIRT_RESOURCE_PATH");
			resourcePath = BirtViewerUtil.resolveRelativePath(resourcePath, context);
			VolumeManager.getInstance().setBIRTResourcePath(resourcePath);
		}
		SessionHandle.setBirtResourcePath(resourcePath);
		imageDirectory = ERNIContextParameterAccessor.getInstance().getImageFolder();
		// Script library lookup uses the same cache-then-init-parameter order, with a final
		// fallback to the web application's /scriptlib directory.
		String scriptLib = VolumeManager.getInstance().getBIRTScriptLibPath();
		if (scriptLib == null)
		{
			scriptLib = context.getInitParameter("BIRT_SCRIPT_LIB_PATH");
			scriptLib = BirtViewerUtil.resolveRelativePath(scriptLib, context);
			if (scriptLib == null)
			{
				scriptLib = context.getRealPath("/scriptlib");
			}
			VolumeManager.getInstance().setBIRTScriptLibPath(scriptLib);
		}
		ArrayList<File> jarFiles = new ArrayList<File>();
		if (scriptLib != null)
		{
			getAllJarFiles(new File(scriptLib), jarFiles);
		}
		// Joins every jar found under the script library into one class path. With jars a.jar and
		// b.jar the loop yields sep+a+sep+b, and the leading separator is stripped below to leave
		// a+sep+b. With no jars the property is set to an empty string.
		String scriptLibClassPath = "";
		int i = 0;
		for (int n = jarFiles.size(); i < n; i++)
		{
			scriptLibClassPath = scriptLibClassPath + EngineConstants.PROPERTYSEPARATOR + jarFiles.get(i).getAbsolutePath();
		}

		if (scriptLibClassPath.startsWith(EngineConstants.PROPERTYSEPARATOR))
		{
			scriptLibClassPath = scriptLibClassPath.substring(EngineConstants.PROPERTYSEPARATOR.length());
		}
		System.setProperty("webapplication.projectclasspath", scriptLibClassPath);
		String engineHome = ERNIContextParameterAccessor.getInstance().getEngineHome();
		config.setEngineHome(engineHome);
		HashMap<String, Object> appContext = new HashMap<String, Object>();
		// Gives the engine this class's loader as parent so report scripts can see classes on the
		// web application's class path.
		appContext.put("PARENT_CLASSLOADER", getClass().getClassLoader());
		config.setAppContext(appContext);
	}

	/**
	 * Depth-first walk that appends every regular file ending in ".jar" to jarFiles. A start path
	 * that is missing or not a directory adds nothing. listFiles returns null on an I/O error,
	 * which ends that branch quietly.
	 */
	private void getAllJarFiles(File f, ArrayList jarFiles)
	{
		if (f.exists() && f.isDirectory())
		{
			File[] files = f.listFiles();
			if (files == null)
			{
				return;
			}
			for (int i = 0; i < files.length; i++)
			{
				File file = files[i];
				if (file.isFile())
				{
					if (file.getName().endsWith(".jar"))
					{
						jarFiles.add(file);
					}
				} else
				if (file.isDirectory())
				{
					getAllJarFiles(file, jarFiles);
				}
			}

		}
	}

	/**
	 * Double-checked initialization: the cheap check outside the lock returns at once after the
	 * first success, and the second check inside the lock stops two threads from both creating an
	 * engine. If creation fails, engine stays null and a later call tries again.
	 */
	public void setEngineContext(ServletContext context, HttpServletRequest servletRequest, boolean useJREM)
	{
		if (engine != null)
		{
			return;
		}
		synchronized (lock)
		{
			if (engine != null)
			{
				return;
			}
			if (useJREM)
			{
				engine = getEngineThruJREM();
				if (engine == null)
				{
					// wait up to 60 seconds for the engine manager to become ready
					int time_sleep = 0;
					int time_sleep_total = 60000;
					while (ReportEngineManager.getInstance().getState() != ReportEngineManager.READY) 
					{
						try
						{
							Thread.sleep(100L);
						}
						catch (Exception e) { }
						time_sleep += 100;
						if (time_sleep >= time_sleep_total)
						{
							break;
						}
					}
					engine = getEngineThruJREM();
				}
				try
				{
					// Creates a design engine and loads its metadata once an engine exists. A
					// failure here is only logged, and the obtained report engine is kept.
					if (engine != null)
					{
						DesignEngine de = new DesignEngine(new DesignConfig());
						de.getMetaData();
					}
				}
				catch (Exception e)
				{
					logger.log(Level.SEVERE, "Cannot initialize Design Engine.", e);
				}
			} else
			{
				engine = getBirtEngine(context);
			}
			if (engine == null)
			{
				logger.severe("Fail to initialize report engine.");
			}
		}
	}

	/**
	 * Asks the manager for its "birt" engine and calls its no-argument getReportEngine method by
	 * reflection, so the BIRT engine is reached without a compile-time dependency on the manager's
	 * implementation class. Any reflective or cast failure is logged and yields null.
	 */
	private IReportEngine getEngineThruJREM()
	{
		IReportEngine engine = null;
		com.obvivio.reportapi.engine.IReportEngine reportEngine = ReportEngineManager.getInstance().getReportEngine("birt");
		try
		{
			if (reportEngine != null)
			{
				Method method = reportEngine.getClass().getMethod("getReportEngine", (Class[]) null);
				if (method != null)
				{
					engine = (IReportEngine) method.invoke(reportEngine, (Object[]) null);
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Cannot initialize BIRT Engine.", e);
			engine = null;
		}
		return engine;
	}

	/**
	 * Starts the BIRT platform in-process. An empty BIRT home selects a servlet-based platform
	 * context; any other value, null included, selects a file-based one. Every exception is logged
	 * at WARNING and turned into a null return.
	 */
	private IReportEngine getBirtEngine(ServletContext context)
	{
		try
		{
			IPlatformContext platformContext;
			if ("".equals(config.getBIRTHome()))
			{
				platformContext = new PlatformServletContext(context);
			} else
			{
				platformContext = new PlatformFileContext(config);
			}
			config.setPlatformContext(platformContext);
			Platform.startup(config);
			IReportEngineFactory factory = (IReportEngineFactory) Platform.createFactoryObject("org.eclipse.birt.report.engine.ReportEngineFactory");
			if (factory != null)
			{
				return factory.createReportEngine(config);
			} else
			{
				logger.severe("Fail to get IReportEngineFactory.");
				return null;
			}
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Fail to start report engine.", e);
		}
		return null;
	}

	/**
	 * Reads the named design from the repository and parses it with the stream-based overload
	 * below, wrapping the result in a viewer handle whose file name is the repository's logical
	 * path. The stream and the repository file are closed in every case. Any failure becomes an
	 * ExecutionException, and a null runnable yields a null handle.
	 */
	public IViewerReportDesignHandle openReportDesign(String reportName)
		throws ExecutionException
	{
		IViewerReportDesignHandle designHandle = null;
		IInputRepositoryFile file = null;
		IReportRunnable runnable = null;
		InputStream inputStream = null;
		String logicalPath = null;
		try
		{
			RepositoryProxy repositoryProxy = ERNISessionInfo.getRepositoryProxy();
			file = repositoryProxy.getInputRepositoryFile(reportName);
			logicalPath = file.getLogicalPath();
			inputStream = file.getInputStream();
			runnable = getInstance().openReportDesign(inputStream);
			if (runnable != null)
			{
				designHandle = new BirtViewerReportDesignHandle("rptDesignObject", runnable);
				designHandle.setFileName(logicalPath);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Error to open file " + reportName, e);
			throw new ExecutionException(e);
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					logger.log(Level.WARNING, "Error to close stream.", e);
				}
			}
			if (file != null)
			{
				file.close();
			}
		}
		return designHandle;
	}

	/**
	 * Parses with semantic checks turned off and with the session's resource locator, so resources
	 * referenced by the design resolve against the repository. The "<stream>" name is only a
	 * placeholder because the design comes from a stream. The engine must already be set.
	 */
	public IReportRunnable openReportDesign(InputStream inputStream)
		throws Exception
	{
		HashMap appContext = new HashMap();
		appContext.put("semanticCheck", Boolean.FALSE);
		appContext.put("resourceLocator", ERNISessionInfo.getResourceLocator());
		return engine.openReportDesign("<stream>", inputStream, appContext);
	}

	/**
	 * A null document name returns null without touching the engine. Engine errors are rethrown as
	 * an AxisFault, which is a RemoteException, carrying the original message and cause.
	 */
	public IReportDocument openReportDocument(String designName, String documentName, IResourceLocator locator)
		throws RemoteException
	{
		if (documentName == null)
		{
			return null;
		}
		HashMap designContext = new HashMap();
		designContext.put("semanticCheck", Boolean.FALSE);
		designContext.put("resourceLocator", locator);
		IReportDocument reportDocument = null;
		try
		{
			reportDocument = engine.openReportDocument(designName, documentName, designContext);
		}
		catch (Exception e)
		{
			AxisFault fault = new AxisFault(e.getLocalizedMessage(), e.getCause());
			fault.setFaultCode(new QName("ReportEngineService.openReportDocument( )"));
			throw fault;
		}
		return reportDocument;
	}

	/**
	 * Returns false without writing when the name is null or empty, when the design is null, or
	 * when the repository gives no file. On success the design is serialized, the file saved, and
	 * the session's design info updated with the saved path and flag. Repository and I/O
	 * exceptions propagate to the caller.
	 */
	public boolean saveDesign(ReportDesignHandle reportDesign, String fileName, boolean isVersioned, String versionName)
		throws RepositoryFileInvalidItemException, RepositoryFileException, IOException
	{
		if (fileName == null || fileName.length() == 0)
		{
			return false;
		}
		IERNIContext context = ERNISessionInfo.getContext();
		ERNIDesignInfo info = context.getDesignInfo();
		RepositoryProxy repositoryProxy = ERNISessionInfo.getRepositoryProxy();
		if (reportDesign != null)
		{
			OutputStream outputStream = null;
			IOutputRepositoryFile file = null;
			// An existing item is opened as a target honouring isVersioned, while a missing one is
			// created new.
			if (repositoryProxy.itemExists(fileName))
			{
				file = repositoryProxy.getTargetFile(fileName, isVersioned);
			} else
			{
				file = repositoryProxy.createFile(fileName);
			}
			if (file == null)
			{
				return false;
			}
			if (versionName != null)
			{
				file.setDescription(versionName);
			}
			// Only enterprise sessions writing to an Encyc file get an explicit versioning mode: a
			// new version when isVersioned is true, otherwise replacement of the latest version.
			if (ERNISessionInfo.getRepositoryProxy().getiPortalSession().isEnterprise())
				if (file instanceof EncycRepositoryFile)
				{
					if (isVersioned)
					{
						((EncycRepositoryFile) file).setVersioning("CreateNewVersion");
					} else
					{
						((EncycRepositoryFile) file).setVersioning("ReplaceLatestMigrateDependency");
					}
				}
			outputStream = file.getOutputStream();
			// The stream is closed before save so all serialized bytes are written before the
			// repository commits the file.
			reportDesign.serialize(outputStream);
			outputStream.close();
			file.save();
			// Records the logical path the repository assigned, which can differ from fileName, as
			// the session's report path.
			info.setReportPath(file.getLogicalPath());
			info.setIsSaved(true);
			file.close();
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Creates the task and attaches the session app context plus resource identifiers while
	 * holding the monitor of the runtime class. Any exception is logged and results in null, which
	 * getParameterDefinitionTask turns into a ReportServiceException.
	 */
	public IGetParameterDefinitionTask createGetParameterDefinitionTask(IReportRunnable reportRunnable, boolean forceToGetAll)
	{
		IGetParameterDefinitionTask task = null;
		try
		{
			synchronized (getClass())
			{
				task = engine.createGetParameterDefinitionTask(reportRunnable);
				HashMap appContext = prepareAppContext(ERNISessionInfo.getAuthid(), ERNISessionInfo.getServerurl(), ERNISessionInfo.getVolume());
				appContext.put("org.eclipse.datatools.connectivity.oda.util_consumerResourceIds", createResourceIdentifier());
				task.setAppContext(appContext);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Fail to get IGetParameterDefinitionTask.", e);
		}
		return task;
	}

	/**
	 * Overload that takes the locale from the session.
	 */
	private HashMap prepareAppContext(String authid, String serverURL, String volumeName)
	{
		return prepareAppContext(authid, serverURL, volumeName, ERNISessionInfo.getLocale());
	}

	/**
	 * Builds the map passed to engine tasks and data sessions. User name, AuthID and VolumeName
	 * are added only when non-null, while the nested ODA connection-property map always holds all
	 * three connection entries, even when their values are null.
	 */
	private HashMap prepareAppContext(String authid, String serverURL, String volumeName, Locale locale)
	{
		HashMap appContext = new HashMap();
		String username = ERNISessionInfo.getUserName();
		if (username != null)
		{
			appContext.put(IERNIConstants.JREM_BIRT_APP_CONTEXT_USERNAME, username);
		}
		if (authid != null)
		{
			appContext.put("AuthID", authid);
		}
		if (volumeName != null)
		{
			appContext.put("VolumeName", volumeName);
		}
		appContext.put("OdaConsumerId", "com.obvivio.data.oda.birt.propertyProvider");
		HashMap connProperties = new HashMap();
		connProperties.put("ServerAuthId", authid);
		connProperties.put("ServerUri", serverURL);
		connProperties.put("Volume", volumeName);
		appContext.put("OdaConnPropertyContext", connProperties);
		appContext.put("AppRuntimeLocale", locale);
		return appContext;
	}

	/**
	 * Builds the HTML options for one request. Image links are served through the "/wr" servlet
	 * and repeat the incoming query string. Query "a=1" gives base image URL
	 * "./wr?a=1&__imageID=", and no query string gives "./wr?__imageID=". Session, design session
	 * and document identifiers come from the current session context.
	 */
	private HTMLRenderOption createHTMLRenderOption(HttpServletRequest servletRequest, Locale locale, boolean masterPage)
	{
		ERNIHTMLRenderOption ernimaster = new ERNIHTMLRenderOption();
		String baseURL = ".";
		String servletPath = "/wr";
		String queryString = servletRequest.getQueryString();
		if (queryString == null)
		{
			queryString = "";
		}
		if (queryString.length() != 0)
		{
			queryString = queryString + "&";
		}
		String baseImageURL = servletPath + "?" + queryString + "__imageID" + "=";
		String ndSessionID = ERNISessionInfo.getRepositoryProxy().getiPortalSession().getSessionID();
		String ndDesignSessionID = ERNISessionInfo.getContext().getDesignSessionIdString();
		String docName = ERNISessionInfo.getContext().getReportPath();
		ernimaster.setLocale(locale);
		ernimaster.setIPortalSessionID(ndSessionID);
		ernimaster.setDesignSessionID(ndDesignSessionID);
		ernimaster.setMasterPageContent(masterPage);
		ernimaster.setDocName(docName);
		ernimaster.setImageDirectory(imageDirectory);
		ernimaster.setBaseImageURL(baseURL + baseImageURL);
		ernimaster.setBaseURL(baseURL);
		ernimaster.setSupportedImageFormats("PNG;GIF;JPG;BMP;SWF");
		return ernimaster;
	}

	/**
	 * Runs and renders in one task and returns the buffer holding the output. Any format other
	 * than "pdf", compared case-insensitively, is replaced by "html": "PDF" stays "PDF", while
	 * "xls" or null becomes "html". The task is closed even when running fails, and a
	 * BirtException is rethrown as an AxisFault with the engine's localized message.
	 */
	public ByteArrayOutputStream runAndRenderReport(HttpServletRequest servletRequest, IReportRunnable reportRunnable, Locale locale, Map parameters,
			boolean masterPage, String outputFormat, List reportletIds)
		throws RemoteException, ReportServiceException
	{
		assert reportRunnable != null;
		HTMLRenderOption renderOption = createHTMLRenderOption(servletRequest, locale, masterPage);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		renderOption.setOutputStream(buffer);
		if (!"pdf".equalsIgnoreCase(outputFormat))
		{
			outputFormat = "html";
		}
		renderOption.setOutputFormat(outputFormat);
		renderOption.setEmbeddable(true);
		renderOption.setEnableMetadata(true);
		renderOption.setWrapTemplateTable(true);
		renderOption.setPageFooterFloatFlag(false);
		boolean renderCascadingStyle = false;
		if (ERNIContextParameterAccessor.getInstance().isRenderCascadingStyle())
		{
			renderCascadingStyle = true;
		}
		renderOption.setEnableAgentStyleEngine(renderCascadingStyle);
		// When ids are given, only those report instances are rendered instead of the whole
		// report.
		if (reportletIds != null)
		{
			renderOption.setInstanceIDs(reportletIds);
		}
		IRunAndRenderTask runAndRender = engine.createRunAndRenderTask(reportRunnable);
		runAndRender.setLocale(locale);
		if (parameters != null)
		{
			runAndRender.setParameterValues(parameters);
		}
		renderOption.setActionHandler(new ERNIHTMLActionHandler());
		runAndRender.setRenderOption(renderOption);
		HashMap appContext = prepareAppContext(ERNISessionInfo.getAuthid(), ERNISessionInfo.getServerurl(), ERNISessionInfo.getVolume(), locale);
		int cacheRow = ERNISessionInfo.getCacheRowCount();
		// The data-set cache size is passed only for a positive session row count; zero or a
		// negative value leaves caching settings alone.
		if (cacheRow > 0)
		{
			appContext.put(DataEngine.MEMORY_DATA_SET_CACHE, String.valueOf(cacheRow));
		}
		// Exposes the servlet request and resource identifiers to report scripts and ODA drivers
		// during the run.
		appContext.put("BIRT_VIEWER_HTTPSERVET_REQUEST", servletRequest);
		appContext.put("org.eclipse.datatools.connectivity.oda.util_consumerResourceIds", createResourceIdentifier());
		runAndRender.setAppContext(appContext);
		try
		{
			runAndRender.run();
		}
		catch (BirtException be)
		{
			AxisFault fault = new AxisFault();
			fault.setFaultCode(new QName("ReportEngineService.runAndRenderReport( )"));
			fault.setFaultString(be.getLocalizedMessage());
			throw fault;
		}
		finally
		{
			runAndRender.close();
		}
		return buffer;
	}

	/**
	 * Returns null when the session has no report path, or only blanks, or when the URI cannot be
	 * built. Otherwise it wraps the path in a file URI, so "Reports/a" becomes "file:/Reports/a",
	 * and registers a JREMURILocator for it as the design resource locator.
	 */
	private Object createResourceIdentifier()
	{
		IERNIContext context = ERNISessionInfo.getContext();
		String reportName = context.getReportPath();
		if (reportName == null || reportName.trim().length() == 0)
		{
			return null;
		}
		URI uri = null;
		try
		{
			if (!reportName.startsWith("/"))
			{
				reportName = "/" + reportName;
			}
			uri = new URI("file", null, reportName, null);
		}
		catch (URISyntaxException e)
		{
			return null;
		}
		ResourceIdentifiers resourceIdentifiers = new ResourceIdentifiers();
		ResourceIdentifiers.URILocator uriLocator = new JREMURILocator(resourceIdentifiers, uri, context.getVolumeManager(), context.getSessionInfo());
		resourceIdentifiers.registerDesignResourceURILocator(uriLocator);
		return resourceIdentifiers;
	}

	/**
	 * A null handle returns null. The data session is always shut down, even when adapting or
	 * fetching the metadata throws.
	 */
	public IResultMetaData getCachedDataSetMetaData(DataSetHandle handle)
		throws BirtException
	{
		if (handle == null)
		{
			return null;
		}
		IResultMetaData metaData = null;
		DataRequestSession dataRequestSession = DataRequestSession.newSession(new DataSessionContext(DataSessionContext.MODE_DIRECT_PRESENTATION, handle.getModuleHandle()));
		try
		{
			IModelAdapter modelAdapter = dataRequestSession.getModelAdaptor();
			metaData = dataRequestSession.getCachedDataSetMetaData(modelAdapter.adaptDataSource(handle.getDataSource()), modelAdapter.adaptDataSet(handle));
		}
		finally
		{
			dataRequestSession.shutdown();
		}
		return metaData;
	}

	/**
	 * Paging window for column-value requests. Non-positive arguments leave the fields at 0.
	 */
	protected static class GetColumnValueSetRequestInfo
		implements IRequestInfo
	{

		int maxRows = 0;
		int startingRow = 0;

		public int getMaxRow()
		{
			return maxRows;
		}

		public int getStartRow()
		{
			return startingRow;
		}

		GetColumnValueSetRequestInfo(int startingRow, int maxRows)
		{
			if (startingRow > 0)
			{
				this.startingRow = startingRow;
			}
			if (maxRows > 0)
			{
				this.maxRows = maxRows;
			}
		}
	}

	/**
	 * Returns distinct display strings for one column, capped at resultSetMaxRows when that value
	 * is positive. Invalid input, or a report item with no binding holder, returns an immutable
	 * empty list; every other path returns a mutable list. For ERNI-built ODA queries the query
	 * text is rewritten temporarily and restored in the finally block. Rows are fetched in growing
	 * pages until the cap is met or the data runs out.
	 */
	public List getColumnValueSet(String columnName, DesignElementHandle handle, int resultSetMaxRows, boolean prefixMatch, boolean useFormatter,
			NumberPatternUtil numberUtil, int dataType, String filter, Locale locale, boolean toModify)
		throws BirtException
	{
		if (columnName == null || handle == null || !(handle instanceof ReportItemHandle) && !(handle instanceof DataSetHandle))
		{
			return Collections.EMPTY_LIST;
		}
		DesignElementHandle designHandle = null;
		if (handle instanceof ReportItemHandle)
		{
			designHandle = getBindingHolder(handle);
		} else
		{
			designHandle = handle;
		}
		if (designHandle == null)
		{
			return Collections.EMPTY_LIST;
		}
		HashMap appContext = prepareAppContext(ERNISessionInfo.getAuthid(), ERNISessionInfo.getServerurl(), ERNISessionInfo.getVolume(), locale);
		// Passes the option key "org.eclipse.birt.data.engine.dataset.cache.option" set to false.
		appContext.put("org.eclipse.birt.data.engine.dataset.cache.option", Boolean.FALSE);
		DataSessionContext dsc = new DataSessionContext(DataSessionContext.MODE_DIRECT_PRESENTATION, designHandle.getModuleHandle());
		appContext.put("org.eclipse.datatools.connectivity.oda.util_consumerResourceIds", createResourceIdentifier());
		dsc.setAppContext(appContext);
		DataRequestSession session = DataRequestSession.newSession(dsc);
		GetColumnValueSetRequestInfo requestInfo = null;
		int startingRow = 0;
		if (resultSetMaxRows > 0)
		{
			requestInfo = new GetColumnValueSetRequestInfo(startingRow, resultSetMaxRows);
		}
		String precisionValue;
		// DATE, TIME and any other type select the date-only, time-only and date-time formats used for
		// display in filterValueList.
		if (dataType == Types.DATE)
		{
			precisionValue = ERNIValueValidator.getDateOnlyFormat(locale);
		} else
			if (dataType == Types.TIME)
			{
				precisionValue = ERNIValueValidator.getTimeOnlyFormat(locale);
			} else
			{
				precisionValue = ERNIValueValidator.getDateTimeFormat(locale);
			}
		// Accumulates results across all fetch rounds; filterValueList skips values already
		// present, so duplicates from later pages are dropped.
		ArrayList resultCache = new ArrayList();
		boolean fetchAllDataRows = false;
		int iMaxFetchingRows = resultSetMaxRows;
		String originalQueryText = null;
		String productQueryText = null;
		DataSetHandle dataSetHandle = null;
		if (handle instanceof ReportItemHandle)
		{
			dataSetHandle = ((ReportItemHandle) designHandle).getDataSet();
		} else
		{
			dataSetHandle = (DataSetHandle) designHandle;
		}
		boolean baseQueryChanged = false;
		boolean baseQueryAdaptedByERNI = DatasetAdapterUtil.isInfoObjOdaType(dataSetHandle) && DatasetAdapterUtil.isBaseQueryCreatedInERNI(dataSetHandle);
		// Example with toModify: "SELECT a, b\nFROM t\nWHERE x\nSORT BY a" becomes " SELECT
		// DISTINCT <col> AS <name> \nFROM t". Any text before the first SELECT is kept, and the
		// FROM part is cut at WHERE, or at SORT BY when there is no WHERE.
		if (toModify && baseQueryAdaptedByERNI)
		{
			// rewrite the base query to select the distinct values of the column, dropping WHERE / SORT BY
			String columnReferencedName;
			String selectClauseAsName;
			int indexFrom;
			int indexTo;
			int startSelectIndex;
			originalQueryText = ((OdaDataSetHandle) dataSetHandle).getQueryText();
			productQueryText = "";
			columnReferencedName = IOUtil.getIOUniqueNameFromNormalizedIOColumnName(columnName);
			selectClauseAsName = IdentifierUtil.getNormalizedIdentifier(columnName);
			String newSelectClause = " SELECT DISTINCT " + columnReferencedName + " AS " + selectClauseAsName + " ";
			indexFrom = -1;
			if (originalQueryText.startsWith("SELECT "))
			{
				startSelectIndex = 0;
			} else
			{
				startSelectIndex = originalQueryText.indexOf("\nSELECT ");
			}
			// These early exits happen before the query text is replaced, so nothing needs
			// restoring; only the data session is shut down.
			if (startSelectIndex == -1)
			{
				session.shutdown();
				return resultCache;
			}
			productQueryText = originalQueryText.substring(0, startSelectIndex);
			productQueryText = productQueryText + newSelectClause;
			indexFrom = originalQueryText.indexOf("\nFROM ");
			if (indexFrom == -1)
			{
				session.shutdown();
				return resultCache;
			}
			String fromClause = originalQueryText.substring(indexFrom);
			indexTo = fromClause.indexOf("\nWHERE ");
			// Checking for greater than zero is enough because fromClause starts with "\nFROM ",
			// so a match can never be at index 0.
			if (indexTo > 0)
			{
				fromClause = fromClause.substring(0, indexTo);
			} else
			{
				indexTo = fromClause.indexOf("\nSORT BY ");
				if (indexTo > 0)
				{
					fromClause = fromClause.substring(0, indexTo);
				}
			}
			productQueryText = productQueryText + fromClause;
			baseQueryChanged = true;
		} else
			if (baseQueryAdaptedByERNI)
			{
				originalQueryText = ((OdaDataSetHandle) dataSetHandle).getQueryText();
				productQueryText = originalQueryText;
				if (productQueryText.contains("\nWHERE "))
				{
					productQueryText = productQueryText.substring(0, productQueryText.indexOf("\nWHERE "));
					if (originalQueryText.contains("\nSORT BY "))
					{
						int endIndex = originalQueryText.indexOf("\nSORT BY ");
						String endString = originalQueryText.substring(endIndex);
						productQueryText = productQueryText.concat(endString);
					}
					baseQueryChanged = true;
				}
			}
		// The data set's query is replaced only when the text really changed, which matches the
		// restore condition in the finally block.
		if (baseQueryChanged)
		{
			((OdaDataSetHandle) dataSetHandle).setQueryText(productQueryText);
		}
		try
		{
			// Each round re-creates the iterators because iterators used in the previous request
			// cannot be reused.
			while (!fetchAllDataRows) 
			{
				Iterator paramBindingIterator = dataSetHandle.paramBindingsIterator();
				Iterator columnHintsIterator = null;
				Iterator groupHandlesIterator = null;
				if (handle instanceof ReportItemHandle)
				{
					columnHintsIterator = ((ReportItemHandle) designHandle).columnBindingsIterator();
					if (handle instanceof TableHandle)
					{
						groupHandlesIterator = ((TableHandle) handle).getGroups().getContents().iterator();
					}
					// For this column the session context is replaced by a copy that also carries
					// the session's cache row count; the original appContext map is left
					// unchanged.
					if (AggregationUtil.isAggregationComplexComputedColumn((ReportItemHandle) designHandle, columnName))
					{
						// The session's app context with the cache key added.
						Map<String, Object> cachingAppContext = new HashMap<String, Object>(appContext);
						cachingAppContext.put(DataEngine.MEMORY_DATA_SET_CACHE, ERNISessionInfo.getCacheRowCount());
						session.getDataSessionContext().setAppContext(cachingAppContext);
					}
				}
				Collection valueSet = session.getColumnValueSet(dataSetHandle, paramBindingIterator, columnHintsIterator, groupHandlesIterator, columnName, requestInfo);


				ArrayList values = new ArrayList(valueSet);
				filterValueList(resultCache, values, resultSetMaxRows, prefixMatch, useFormatter, numberUtil, precisionValue, dataType, filter, locale);
				sort(dataType, resultCache);

				// Stops when there is no cap, when the cap is reached, after the unbounded round,
				// or when a page returned fewer values than requested. Note that the check counts
				// filtered, distinct results against the cap but raw values against the page size.
				fetchAllDataRows = resultSetMaxRows <= 0 || resultCache.size() >= resultSetMaxRows || iMaxFetchingRows == -1 || valueSet.size() < iMaxFetchingRows;

				if (!fetchAllDataRows)
				{
					// Pages double while the size is at most 6400. Starting at 100, the pairs
					// (start, size) run (100,200), (300,400), up to (12700,12800). After that the
					// size becomes -1, which the request info stores as 0, and the next round is
					// the last.
					startingRow += iMaxFetchingRows;

					if (iMaxFetchingRows > 6400)
					{
						iMaxFetchingRows = -1;
					}
					else
					{
						iMaxFetchingRows *= 2;
					}

					requestInfo = new GetColumnValueSetRequestInfo(startingRow, iMaxFetchingRows);
				}
			}
			
		}
		catch (BirtException e)
		{
			logger.log(Level.FINE, "Complete fetching all the data rows.", e);
		}
		finally
		{
			// Puts the original query back and ends the session even when fetching throws.
			if (dataSetHandle instanceof OdaDataSetHandle && baseQueryChanged)
			{
				((OdaDataSetHandle) dataSetHandle).setQueryText(originalQueryText);
			}
			session.shutdown();
		}

		return resultCache;
	}

	/**
	 * Sorts in place with the ordering ByTypeComparator gives for the data type. It is applied to
	 * the whole accumulated list after each round.
	 */
	public void sort(int dataType, List values)
	{

		Collections.sort(values, new ByTypeComparator(dataType));
	}

	/**
	 * Converts raw values to display strings and appends the new ones to valueList until its size
	 * reaches maxRows, when maxRows is positive. A null value is skipped when a filter is given;
	 * otherwise it is added once as null. For VARCHAR, "abc" is shown as "'abc'" but compared as
	 * "abc".
	 */
	private void filterValueList(List valueList, Collection collection, int maxRows, boolean prefixMatch, boolean useFormatter, NumberPatternUtil numberUtil,
			String precisionValue, int dataType, String filter, Locale locale)
	{
		for (Iterator iterator = collection.iterator(); iterator.hasNext();)
		{

			Object object = iterator.next();
			String displayValue = "";
			String comparedValue = "";
			if (object == null)
			{
				if (filter != null && filter.length() > 0)
				{
					continue;
				}
				if (filter == null || filter.equalsIgnoreCase(""))
				{
					if (!valueList.contains(null))
					{
						valueList.add(null);
					}
					if (maxRows > 0 && valueList.size() >= maxRows)
					{
						break;
					}
					continue;
				}
			}
			switch (dataType)
			{
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.FLOAT:
				// With a formatter, the formatted text is both shown and compared. Without one,
				// the value is shown unformatted through the validator but compared by its plain
				// toString.
				if (useFormatter)
				{
					displayValue = numberUtil.getFormattedValue(object);
					comparedValue = displayValue;
				} else
				{
					String parDataType = DataTypeMappingUtil.sqlTypeCode2ParDataType(dataType);
					String parDisplayFormat = "Unformatted";
					displayValue = ERNIValueValidator.getDisplayValue(object, parDataType, parDisplayFormat, locale);
					comparedValue = object.toString();
				}
				break;

			case Types.VARCHAR:
				displayValue = "'" + object.toString() + "'";
				comparedValue = object.toString();
				break;

			case Types.DATE:
				displayValue = ERNIValueValidator.getDisplayValue(object, "date", precisionValue, locale);
				comparedValue = displayValue;
				break;

			case Types.TIME:
				displayValue = ERNIValueValidator.getDisplayValue(object, "time", precisionValue, locale);
				comparedValue = displayValue;
				break;

			case Types.TIMESTAMP:
				displayValue = ERNIValueValidator.getDisplayValue(object, "dateTime", precisionValue, locale);
				comparedValue = displayValue;
				break;

			case Types.OTHER:
				displayValue = ERNIValueValidator.getDisplayValue(object, "any", "Unformatted", locale);
				comparedValue = displayValue;
				break;

			// Types not listed drop empty strings and use plain toString for both display and
			// comparison.
			default:
				if (object.toString().equalsIgnoreCase(""))
				{
					continue;
				}
				displayValue = object.toString();
				comparedValue = object.toString();
				break;
			}
			// Both values are lower-cased but filter is used as given. A value "Apple" with filter
			// "ap" matches on "apple" and is stored as "'Apple'" when the column is VARCHAR.
			if (prefixMatch && !comparedValue.toLowerCase().startsWith(filter) && !displayValue.toLowerCase().startsWith(filter))
			{
				continue;
			}
			if (!valueList.contains(displayValue))
			{
				valueList.add(displayValue);
			}
			if (maxRows > 0 && valueList.size() >= maxRows)
			{
				break;
			}
		}

	}

	/**
	 * Walks up the container chain. A listing returns itself, and a report item with a data set or
	 * at least one column binding returns itself. Otherwise the nearest holder among its ancestors
	 * is used, falling back to the item itself when none exists. A non-report element, such as the
	 * top-level module, ends the recursion with null.
	 */
	private ReportItemHandle getBindingHolder(DesignElementHandle handle)
	{
		if (handle instanceof ReportElementHandle)
		{
			if (handle instanceof ListingHandle)
			{
				return (ReportItemHandle) handle;
			}
			if ((handle instanceof ReportItemHandle)
					&& (((ReportItemHandle) handle).getDataSet() != null || ((ReportItemHandle) handle).columnBindingsIterator().hasNext()))
			{
				return (ReportItemHandle) handle;
			}
			ReportItemHandle container = getBindingHolder(handle.getContainer());
			if (container == null)
			{
				if (handle instanceof ReportItemHandle)
				{
					container = (ReportItemHandle) handle;
				}
			}
			return container;
		} else
		{
			return null;
		}
	}

	/**
	 * In the first branch the design object is cast to a runnable. The other branch only asserts,
	 * so with assertions disabled the method returns null.
	 */
	public IReportRunnable getReportRunnable(IViewerReportDesignHandle reportDesignHandle)
		throws ReportServiceException
	{
		IReportRunnable reportRunnable = null;
		if (reportDesignHandle.getContentType() == "rptRunnableObject")
		{
			reportRunnable = (IReportRunnable) reportDesignHandle.getDesignObject();
		} else
		{
			assert false;
		}
		return reportRunnable;
	}

	/**
	 * Packs the session's auth id, server URL and volume, plus the view request id when a context
	 * exists, into input options for the overload below.
	 */
	public Collection<ParameterSelectionChoice> getParameterSelectionList(String parameterName)
		throws ReportServiceException
	{
		InputOptions opt = new InputOptions();
		opt.setOption("_authID", ERNISessionInfo.getAuthid());
		opt.setOption("_serverUri", ERNISessionInfo.getServerurl());
		opt.setOption("_volume", ERNISessionInfo.getVolume());
		IERNIContext context = ERNISessionInfo.getContext();
		if (context != null)
		{
			opt.setOption("soapRequestID", context.getViewRequestID());
		}
		return getParameterSelectionList(opt, parameterName);
	}

	/**
	 * The task is closed after reading the list, even when reading throws.
	 */
	public Collection<ParameterSelectionChoice> getParameterSelectionList(InputOptions options, String parameterName)
		throws ReportServiceException
	{
		IGetParameterDefinitionTask task = getParameterDefinitionTask(options);
		try
		{
			return convertEngineParameterSelectionChoice(task.getSelectionList(parameterName));
		}
		finally
		{
			task.close();
		}
	}

	/**
	 * Uses the runnable stored in the session. The force flag defaults to false when options are
	 * null or lack "__forceToGetAllParameterValues". A null task becomes a ReportServiceException,
	 * so callers always receive a usable task.
	 */
	private IGetParameterDefinitionTask getParameterDefinitionTask(InputOptions options)
		throws ReportServiceException
	{
		IReportRunnable runnable = ERNISessionInfo.getReportRunnable();
		Boolean forceToGetAll = options == null ? null : (Boolean) options.getOption("__forceToGetAllParameterValues");
		IGetParameterDefinitionTask task = createGetParameterDefinitionTask(runnable, forceToGetAll != null ? forceToGetAll.booleanValue() : false);
		if (task == null)
		{
			throw new ReportServiceException("Fail to get IGetParameterDefinitionTask.");
		}
		return task;
	}

	/**
	 * Opens a parameter-definition task for the session's report, reads the default value and
	 * closes the task in a finally block.
	 */
	public Object getParameterDefaultValue(String parameterName, InputOptions options)
		throws ReportServiceException
	{
		IGetParameterDefinitionTask task = getParameterDefinitionTask(options);
		try
		{
			return task.getDefaultValue(parameterName);
		}
		finally
		{
			task.close();
		}
	}

	/**
	 * Copies the label and value of each engine choice into a viewer-API choice, keeping the
	 * order. A null input gives an immutable empty list.
	 */
	private static Collection<ParameterSelectionChoice> convertEngineParameterSelectionChoice(Collection engineObjects)
	{
		if (engineObjects == null)
		{
			return Collections.EMPTY_LIST;
		}
		List<ParameterSelectionChoice> modelObjects = new ArrayList<ParameterSelectionChoice>();
		for (Iterator iterator = engineObjects.iterator(); iterator.hasNext();)
		{
			IParameterSelectionChoice engineObject = (IParameterSelectionChoice) iterator.next();
			modelObjects.add(new ParameterSelectionChoice(engineObject.getLabel(), engineObject.getValue()));
		}

		return modelObjects;
	}

}
