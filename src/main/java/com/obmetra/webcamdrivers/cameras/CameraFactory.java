/*
 * Keeps one process-wide registry of camera providers, keyed by make/model string, and serves
 * sorted lists of them split into webcams and IP cams and grouped by category. Providers arrive
 * through addProvider, and the constructor hands the factory to CameraProviders.registerAll.
 * addProvider only appends to unsorted lists and clears _categorizedProviders, so buildArrayLists
 * rebuilds the sorted arrays lazily on the next getter call. A second lazy build,
 * getSortedMakeModelsWithCompatibles, adds make/models that providers declare compatible and
 * records which provider type serves each one; createCamera uses that map as a fallback. The
 * remaining methods format these lists as plain text or HTML table rows.
 */
package com.obmetra.webcamdrivers.cameras;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CameraFactory {
	/**
	 * Providers in registration order; getIpCamPorts and the compatible build iterate this list,
	 * not the map.
	 */
	ArrayList<CameraProviderInterface> m_listProviders = new ArrayList<CameraProviderInterface>();
	/**
	 * Exact make/model lookup; a later provider with the same make/model replaces the earlier one
	 * here, while both stay in m_listProviders.
	 */
	HashMap<String,CameraProviderInterface> m_mapMakeModelProviders = new HashMap<String,CameraProviderInterface>();
	
	String[] _ipCameraMakeModels,_webCameraMakeModels;
	
	/**
	 * Unsorted per-category lists; buildArrayLists sorts copies of them, and the compatible build
	 * copies them again before adding compatible entries.
	 */
	Map<String,List<String>> _preCategorizedProviders = new HashMap<String,List<String>>();
	List<String> _preIpCams = new ArrayList<String>();
	Set<String> _preIpCamCategories = new HashSet<String>();
	List<String> _preWebCams = new ArrayList<String>();
	Set<String> _preWebCamCategories = new HashSet<String>();
	
	String[] _ipCamCategories,_webCamCategories;
	/**
	 * Null marks the sorted arrays as stale: addProvider resets it, and buildArrayLists rebuilds
	 * everything only while it is null.
	 */
	Map<String,String[]> _categorizedProviders;
	
	String[] _compatibleIpCamCategories;
	Map<String,String[]> _compatibleCategorizedProviders;
	/**
	 * Null until the compatible build finishes; volatile so the unsynchronized first check in
	 * getSortedMakeModelsWithCompatibles sees the array only after it has been fully built.
	 */
	volatile String[] _arrSortedMakeModelsWithCompatibles;
	/**
	 * Compatible make/model to the make/model of the provider that serves it; stays null until the
	 * compatible build has run.
	 */
	Map<String,String> _mapTypeToCompatibleType;
	
	CameraFactory() {
		CameraProviders.registerAll(this);
	}
	
	void addProvider(CameraProviderInterface provider) {
		m_listProviders.add(provider);
		
		m_mapMakeModelProviders.put(provider.getCameraMakeModel(),provider);
		
		String category = provider.getCategory();
		
		// Capability flag 2048 marks a webcam provider.
		boolean bIsWebCam = provider.hasCapability(2048);
		if (bIsWebCam) {
			String strMakeModel = provider.getCameraMakeModel();
			// Webcam make/models and categories are kept unique by these checks; the IP cam branch
			// adds without checking, though its category set removes duplicates by itself.
			if (!_preWebCams.contains(strMakeModel)) {
				_preWebCams.add(provider.getCameraMakeModel());
			}
			
			if (!_preWebCamCategories.contains(category)) {
				_preWebCamCategories.add(category);
			}
		}
		else {
			_preIpCams.add(provider.getCameraMakeModel());
			_preIpCamCategories.add(category);
		}
		
		
		List<String> cams = _preCategorizedProviders.get(category);
		if (cams == null) {
			cams = new ArrayList<String>();
			_preCategorizedProviders.put(category,cams);
		}
		cams.add(provider.getCameraMakeModel());
		
		// The compatible arrays are not reset here, so once built they only reflect providers
		// added before that build.
		_categorizedProviders = null;	// So it gets rebuilt as needed.
	}
	
	/**
	 * Synchronized so only one caller rebuilds at a time; every array is sorted
	 * case-insensitively, so "axis" and "Axis" sort next to each other.
	 */
	synchronized void buildArrayLists() {
		if (_categorizedProviders == null){
			_categorizedProviders = new HashMap<String,String[]>();
			for (String category: _preCategorizedProviders.keySet()) {
				List<String> providers = _preCategorizedProviders.get(category);
				String[] arrProviders = providers.toArray(new String[0]);
				Arrays.sort(arrProviders,String.CASE_INSENSITIVE_ORDER);
				_categorizedProviders.put(category, arrProviders);
			}
			
			Collections.sort(_preIpCams,String.CASE_INSENSITIVE_ORDER);
			_ipCameraMakeModels = _preIpCams.toArray(new String[0]);
			_ipCamCategories = _preIpCamCategories.toArray(new String[0]);
			Arrays.sort(_ipCamCategories,String.CASE_INSENSITIVE_ORDER);

			Collections.sort(_preWebCams,String.CASE_INSENSITIVE_ORDER);
			_webCameraMakeModels = _preWebCams.toArray(new String[0]);
			_webCamCategories = _preWebCamCategories.toArray(new String[0]);
			Arrays.sort(_webCamCategories,String.CASE_INSENSITIVE_ORDER);
		}
	}
	
	
	/**
	 * Returns the cached array itself, so anything a caller writes into it is seen by later
	 * callers.
	 */
	public String[] getCameraMakeModels(boolean bSelectWebCams) {
		buildArrayLists();
		return(bSelectWebCams ? _webCameraMakeModels : _ipCameraMakeModels);
	}

	public String[] getCameraCategories(boolean bSelectWebCams) {
		buildArrayLists();
		return(bSelectWebCams ? _webCamCategories : _ipCamCategories);
	}
	
	/**
	 * Returns null for a category that has no providers.
	 */
	public String[] getCategoryMakeModels(String category) {
		buildArrayLists();
		String[] output = _categorizedProviders.get(category);
		return(output);
	}
	
	
	/**
	 * Case-sensitive exact match; a null name returns null without touching the map.
	 */
	public CameraProviderInterface getProvider(String strCameraMakeModel) {
		CameraProviderInterface output = null;

		if (strCameraMakeModel != null) {
			output = m_mapMakeModelProviders.get(strCameraMakeModel);
		}

		return(output);
	}
	
	
	public CameraInterface createCamera(Context context, String strCameraMakeModel,String strUrlRoot,String strUsername,String strPassword,String strCamInstance) {
		CameraInterface output= null;

		if (strCameraMakeModel != null) {
			CameraProviderInterface provider = getProvider(strCameraMakeModel);
			
			// Check for a compatible type.
			if (provider == null) {
				// Needed first because the compatibility map stays null until the compatible build
				// has run.
				getSortedMakeModelsWithCompatibles();	// force a build.
				Map<String,String> mapTypeToCompatibleType = getMapTypeToCompatibleType();
				
				String compatibleType;
				if (mapTypeToCompatibleType != null) {
					compatibleType = mapTypeToCompatibleType.get(strCameraMakeModel);
				}
				else {
					compatibleType = null;
				}
				
				if (compatibleType != null) {
					provider = getProvider(compatibleType);
					if (provider != null) {
						strCameraMakeModel = compatibleType;
					}
				}
			}
			

			if (provider != null) {
				// The camera gets the application context rather than the caller's; a null context
				// is passed through as null.
				output = provider.createCamera((context != null ? context.getApplicationContext() : context),strCameraMakeModel, strUrlRoot, strUsername, strPassword, strCamInstance);
				if (output != null) {
					output.setCamInstance(strCamInstance);
				}
			}
		}
		
		return(output);
	}
	
	
	/**
	 * Groups webcam make/models under the text before their second space. For example, "A B C D"
	 * finds spaces at 1 and 3, prints the header "A B:", then a tab and "C D". Consecutive items
	 * with the same prefix share one header because the list is sorted.
	 */
	public String getWebCamLocationDescriptions() {
		String strTemp;
		String strLastCat =null;
		String[] arr = getSingleton().getCameraMakeModels(true);
		StringBuilder buf = new StringBuilder();
		for(String item: arr) {
			int iStart = item.indexOf(' ');
			iStart = item.indexOf(' ',iStart + 1);
			
			String strCat = item.substring(0,iStart);
			if (!strCat.equals(strLastCat)) {
				buf.append('\n').append(strCat).append(":\n");
			}
			strLastCat = strCat;
			
			buf.append('\t').append(item.substring(iStart + 1)).append('\n');
		}
		strTemp = buf.toString();
		return(strTemp);
	}
	
	/**
	 * One IP cam category per line, in the sorted order of getCameraCategories.
	 */
	public String getIpCamMakeModelDescriptions() {
		String strTemp;
		String[] arr = getSingleton().getCameraCategories(false);
		StringBuilder buf = new StringBuilder();
		for(String item: arr) {
			buf.append(item);
			buf.append('\n');
		}
		strTemp = buf.toString();
		return(strTemp);
	}

	/**
	 * Uses double-checked building: buildArrayLists runs first so getCameraMakeModels(false)
	 * returns the sorted IP cams. The original per-category lists and category set are copied, so
	 * adding compatible entries leaves the plain lists unchanged.
	 */
	public String[] getSortedMakeModelsWithCompatibles() {
		if (_arrSortedMakeModelsWithCompatibles == null) {
			buildArrayLists();
			
			synchronized(this) {
				if (_arrSortedMakeModelsWithCompatibles == null) {
					Map<String,List<String>> compatiblePreCategorizedProviders = new HashMap<String,List<String>>();
					for(String strMake: _preCategorizedProviders.keySet()) {
						List<String> listModels = _preCategorizedProviders.get(strMake);
						ArrayList<String> listModelsCopy = new ArrayList<String>(listModels);
						compatiblePreCategorizedProviders.put(strMake, listModelsCopy);
					}
					Set<String> setCompatibleIpCamCategories = new HashSet<String>(_preIpCamCategories);	// a copy.
					
					ArrayList<String> arrMakeModels = new ArrayList<String>();
					String[] makeModels = getSingleton().getCameraMakeModels(false);
					for(String strMakeModel: makeModels) {
						arrMakeModels.add(strMakeModel);
					}
					
					_mapTypeToCompatibleType = new HashMap<String,String>();
					for(CameraProviderInterface provider: m_listProviders) {
						CameraProviderInterface.CompatibleMakeModel[] compatibleMakeModels = provider.getCompatibleMakeModels();
						if (compatibleMakeModels != null) {
							for(CameraProviderInterface.CompatibleMakeModel compatibleMakeMode: compatibleMakeModels) {
								// The first provider in registration order that declares a
								// compatible make/model wins; later declarations of the same
								// make/model are skipped entirely, including their category and
								// list entries.
								if (!_mapTypeToCompatibleType.containsKey(compatibleMakeMode._strMakeModel)) {	// Don't add a compatible type twice.
									List<String> cams = compatiblePreCategorizedProviders.get(compatibleMakeMode._strMake);
									if (cams == null) {
										cams = new ArrayList<String>();
										compatiblePreCategorizedProviders.put(compatibleMakeMode._strMake,cams);
									}
									cams.add(compatibleMakeMode._strMakeModel);
									
									// A compatible entry's make becomes a category even when no
									// real provider uses it.
									setCompatibleIpCamCategories.add(compatibleMakeMode._strMake);
	
									arrMakeModels.add(compatibleMakeMode._strMakeModel);
									_mapTypeToCompatibleType.put(compatibleMakeMode._strMakeModel,compatibleMakeMode._strMakeModelCompatible);
								}
							}
						}
					}
					
					// Real and compatible make/models are merged and sorted together, so a
					// compatible row can sit between real ones.
					Collections.sort(arrMakeModels,String.CASE_INSENSITIVE_ORDER);

	

					_compatibleCategorizedProviders = new HashMap<String,String[]>();
					for (String category: compatiblePreCategorizedProviders.keySet()) {
						List<String> providers = compatiblePreCategorizedProviders.get(category);
						String[] arrProviders = providers.toArray(new String[0]);
						Arrays.sort(arrProviders,String.CASE_INSENSITIVE_ORDER);
						_compatibleCategorizedProviders.put(category, arrProviders);
					}
					
					
					_compatibleIpCamCategories = setCompatibleIpCamCategories.toArray(new String[0]);
					Arrays.sort(_compatibleIpCamCategories,String.CASE_INSENSITIVE_ORDER);
					// Assigned last, so a thread that sees it non-null also finds the map,
					// categories and per-category arrays already set.
					_arrSortedMakeModelsWithCompatibles= arrMakeModels.toArray(new String[0]);
				}
			}
		}
		
		return(_arrSortedMakeModelsWithCompatibles);
	}
	
	/**
	 * Forces no build, so it returns null until getSortedMakeModelsWithCompatibles or a compatible
	 * getter has run.
	 */
	public Map<String,String> getMapTypeToCompatibleType() {
		return(_mapTypeToCompatibleType);
	}
	
	public String[] getCompatibleCameraCategories() {
		getSortedMakeModelsWithCompatibles();	// force a build.
		return(_compatibleIpCamCategories);
	}
	
	public String[] getCompatibleCategoryMakeModels(String category) {
		getSortedMakeModelsWithCompatibles();	// force a build.
		String[] output = _compatibleCategorizedProviders.get(category);
		return(output);
	}
	
	
	
	/**
	 * Builds one HTML row per make/model, compatibles included. A compatible row spans six columns
	 * naming its target type. A real provider gets six check-or-blank cells, one per capability
	 * flag in fixed order; the last cell also requires isDvr.
	 */
	public String getIpCamMakeModelDescriptionsWithCapabilities() {
		String strTemp;
		String[] arrMakeModels = getSortedMakeModelsWithCompatibles();
		
		StringBuilder buf = new StringBuilder();
		for(String item: arrMakeModels) {
			buf.append("<tr>");
			
			String strName = item;
			CameraProviderInterface provider = getSingleton().getProvider(item);
			// The category is compared with its leading space and trimmed for display: category "
			// Unknown Brand" with item "Foo X1" prints "(Unknown Brand) Foo X1".
			if ((provider != null) && provider.getCategory().equals(" Unknown Brand")) {
				strName = '(' + provider.getCategory().trim() + ") " + item.trim();
			}
			buf.append("<td width=290>" + strName.trim() + "</td>");
			
			
			if (provider == null) {
				buf.append("<td colspan=6 width=108>compatible with '");
				
				// Rows without a provider come only from compatible entries, so this map holds
				// their target type.
				String strCompatibleType = _mapTypeToCompatibleType.get(item);
				strName = strCompatibleType;
				provider = getSingleton().getProvider(strCompatibleType);
				if ((provider != null) && provider.getCategory().equals(" Unknown Brand")) {
					strName = '(' + provider.getCategory().trim() + ") " + strName.trim();
				}
				
				buf.append(strName.trim());
				
				buf.append("'</td>");
				buf.append("</tr>\n");
			}
			else {
				// One column per capability flag.
				if (provider.hasCapability(8)) {
					buf.append("<td width=18> &#x2714;</td>");
				}
				else {
					buf.append("<td width=18>&nbsp;</td>");
				}
				if (provider.hasCapability(4)) {
					buf.append("<td width=18> &#x2714;</td>");
				}
				else {
					buf.append("<td width=18>&nbsp;</td>");
				}
				if (provider.hasCapability(512)) {
					buf.append("<td width=18> &#x2714;</td>");
				}
				else {
					buf.append("<td width=18>&nbsp;</td>");
				}
				if (provider.hasCapability(4096)) {
					buf.append("<td width=18> &#x2714;</td>");
				}
				else {
					buf.append("<td width=18>&nbsp;</td>");
				}
				if (provider.hasCapability(16384)) {
					buf.append("<td width=18> &#x2714;</td>");
				}
				else {
					buf.append("<td width=18>&nbsp;</td>");
				}
				if (provider.hasCapability(16) &&
						provider.isDvr()) {
					buf.append("<td width=18> &#x2714;</td>");
				}
				else {
					buf.append("<td width=18>&nbsp;</td>");
				}
				
				buf.append("</tr>\n");
			}
		}
		
		strTemp = buf.toString();
		return(strTemp);
	}
	
	
	/**
	 * Lists providers whose default port is positive and not 80, 443 or 554, in ascending port
	 * order as HTML rows. Collections.sort is stable, so providers sharing a port keep their
	 * registration order.
	 */
	public String getIpCamPorts() {
		String strTemp;

		ArrayList<CameraProviderInterface> providers = new ArrayList<CameraProviderInterface>();
		
		for(CameraProviderInterface provider: m_listProviders) {
			int iDefaultPort = provider.getDefaultPort();
			if (iDefaultPort > 0) {
				if ((iDefaultPort != 80) &&
					(iDefaultPort != 443) &&
					(iDefaultPort != 554)) {
						providers.add(provider);
				}
			}
		}
		
		Collections.sort(providers, new Comparator<CameraProviderInterface>() {
			 @Override
			 public int compare(CameraProviderInterface object1, CameraProviderInterface object2) {
					Integer iPort1 = object1.getDefaultPort();
					Integer iPort2 = object2.getDefaultPort();
					return(iPort1.compareTo(iPort2)); 
			    }
		});
				
		StringBuilder buf = new StringBuilder();
		for(CameraProviderInterface provider: providers) {
			buf.append("<tr>");
			
			
			buf.append("<td>" + provider.getDefaultPort() + "</td>");
			buf.append("<td>" + provider.getPortLabel() + "</td>");

			String strName = provider.getCameraMakeModel();
			// Providers in " Unknown Brand" get their trimmed category prefixed in parentheses, as
			// in the capability table.
			if (provider.getCategory().equals(" Unknown Brand")) {
				strName = '(' + provider.getCategory().trim() + ") " + strName;
			}
			buf.append("<td>" + strName.trim() + "</td>");

			buf.append("</tr>\n");
		}
		
		strTemp = buf.toString();
		return(strTemp);
	}



	
	
	
	
	/**
	 * Volatile so a thread that reads it non-null sees a fully constructed factory, including
	 * every registered provider.
	 */
	static volatile CameraFactory g_singleton;
	/**
	 * Double-checked lazy creation under the class lock; the first call runs the constructor and
	 * registers all providers.
	 */
	public static CameraFactory getSingleton() {
		if (g_singleton == null) {
			synchronized (CameraFactory.class) {
				if(g_singleton == null) {
					g_singleton = new CameraFactory();
				}
			}
		}
		return(g_singleton);
	}
}
