/*
 * Builds a GradleProjectView from a Gradle Project and a HopeExtension. build first copies project
 * metadata through toGradleProject and points a stub ProjectBuilder at the project directory, then
 * resolves a series of boolean flags. A flag backed by an extension property takes that property
 * when it is set, and otherwise a JVM system property looked up under one or more names.
 * Flow-control flags come from system properties alone. System property text goes through mapFlag,
 * and each flag here falls back to false.
 */
package it.hope.plugin.utils;

import it.hope.plugin.GradleProjectView;
import it.hope.plugin.beans.HopeExtension;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.gradle.api.Project;
import org.gradle.api.provider.Property;

public class Utils {

	/**
	 * Lookup table for mapFlag; matching ignores case, so "Y" or "FALSE" are accepted, while any
	 * other text leaves the caller's default.
	 */
	static List<CheckEntry> flagChecker = new ArrayList<>() {
		{ 
			add( new CheckEntry("true", true) );
			add( new CheckEntry("y", true) );
			add( new CheckEntry("false", false) );
			add( new CheckEntry("n", false) );
		}
	};
	
	static GradleProjectView.GradleProject toGradleProject( Project project ) {
		var res = new GradleProjectView.GradleProject();
		res
			.setName( project.getName() )
			.setDisplayName( project.getDisplayName() )
			.setGroupId( project. getGroup() != null ? "" + project.getGroup() : null )
			.setVersion( project.getVersion() != null ? "" + project.getVersion() : null )
			.setDescription( project.getDescription() )
		;
		
		if ( project.getRootDir() != null )
			res.setRootPath( project.getRootDir().getAbsolutePath() );
		
		var root = project.getRootProject();
		if ( root != null ) 
			res.setRootProjectName( root.getName() );
		
		var parent = project.getParent();
		if ( parent != null ) 
			res.setParentName( parent.getName() );
		
		// The artifactId project property is read only when hasProperty reports it, and is turned
		// into text the same way.
		if ( project.hasProperty( "artifactId") )
			res.setArtifactId( "" + project.getProperties().get( "artifactId") );
		
		res.setVersion( project.getVersion() != null ? "" + project.getVersion() : null );

		return res;
	}

	
	public static GradleProjectView build( Project project, HopeExtension extension, List<String> imports ) {
		
		var contextView = new GradleProjectView();
		
		contextView.setGradleProject( toGradleProject( project ) );

		var stubProjectBuilder = new GradleProjectView.ProjectBuilder();
		// Both the build directory and the working directory are the project directory's absolute
		// path.
		stubProjectBuilder.setBuildDir( project.getProjectDir().getAbsolutePath() );
		stubProjectBuilder.setDir( project.getProjectDir().getAbsolutePath() );		
		contextView.setProjectBuilder( stubProjectBuilder);
		
		// Each call here gives the extension property first priority, then the named system
		// property, then false.
		flagFromExtensionAndSystems( extension::getEnableFrontVue, false, contextView::setEnableFrontVue, "enableFontVue" );
		flagFromExtensionAndSystems( extension::getVerbose, false, contextView::setBuildVerbose, "buildVerbose" );
		flagFromExtensionAndSystems( extension::getFlux, false, contextView::setFlux, "flux" );
		flagFromExtensionAndSystems( extension::getGeneratedVersion, false, contextView::setGeneratedVersion, "generatedVersion" );
		flagFromExtensionAndSystems( extension::getGeneratedTime, false, contextView::setGeneratedTime, "generatedTime" );
		flagFromExtensionAndSystems( extension::getEnableMcp, false, contextView::setEnableMcp, "enableMcp" );
		flagFromExtensionAndSystems( extension::getProtoOnly, false, contextView::setProtoOnly, "protoOnly" );

		// Pure system (Flow management control)
		fromSystems( false, contextView::setExtractOnly, "extractMeta", "extractOnly" );
		fromSystems( false, contextView::setExperiment, "experiment" );
		fromSystems( false, contextView::setVueOnly, "vueOnly" );

		fromSystems( false, contextView::setAdminStub, "adminStub" );
		flagFromExtensionAndSystems( extension::getGenTemplate, false, contextView::setGenTemplate, "genTemplate" );
		// Wire imports are set only when the list is non-empty; otherwise the view keeps whatever
		// it already holds.
		if ( imports != null && ! imports.isEmpty() )
			contextView.setWireImports( imports );
		
		// "NA" is used when the extension leaves the plugin version unset.
		contextView.pluginVersion = extension.getPluginMainVersion().getOrElse("NA");
		
		fromSystems( false, contextView::setForceOverwrite, "forceOverwrite" );
	
		fromSystems( false, contextView::setSwift, "swift" );

		flagFromExtensionAndSystems( extension::getKola, false, contextView::setGenerateKola, "kola" );
		flagFromExtensionAndSystems( extension::getRestrict, false, contextView::setRestrict, "restrict" );

		return contextView;
	}
	
	/**
	 * Try to map to boolean from the extension property or, when it is unset, from the given system properties names (first match).
	 * 
	 * @param supplier
	 * @param defaultFlag
	 * @param setter
	 * @param names
	 */
	static void flagFromExtensionAndSystems( Supplier<Property<Boolean>> supplier, boolean defaultFlag, Consumer<Boolean> setter, String ... names  )  {		
		// The system property is read even when the extension value is set, because the fallback
		// argument is computed before getOrElse runs.
		String systemFlag = safeGetProperty( names );
		
		// Extension value if set, otherwise the system flag or the given default
		setter.accept( supplier.get().getOrElse( mapFlag( systemFlag, defaultFlag )));
	}
	
	/**
	 * Search boolean properties from the systems
	 * @param defaultFlag
	 * @param setter
	 * @param names
	 */
	static void fromSystems( boolean defaultFlag, Consumer<Boolean> setter, String ... names  )  {		
		String systemFlag = safeGetProperty( names );
		setter.accept( mapFlag( systemFlag, defaultFlag ) );
	}
	
	record CheckEntry( String name, Boolean flag ) { }
	

	/**
	 * Null or blank text returns the default, and so does unrecognised text such as "1".
	 */
	static boolean mapFlag( String given, boolean defaultFlag ) {
		if ( given == null || given.isBlank() )
			return defaultFlag;
		
		for ( var ce : flagChecker ) 
			if ( ce.name.equalsIgnoreCase( given ) )
				return ce.flag;
		
		return defaultFlag;
	}
	

	public static String safeGetProperty(String... keys) {
		// Keys are tried in order and the first non-null value is returned. A key whose lookup
		// throws, for instance from a security manager, is skipped. The method returns null when
		// no key is set.
		for (String key : keys) {
			try {
				String value = System.getProperty(key);
				if (value != null)
					return value;
			} catch (Throwable ignored) {}
		}
		return null;
	}
	
}
