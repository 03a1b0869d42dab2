/*
 * Builds get_image URLs for Nest camera stills, which the MJPEG base then fetches. The base root
 * is the nexus API host, which also serves as the fallback image host. An empty username means
 * Ch.# is a public share token. The share page is then read, and on a 401 a share-password login
 * sets a session cookie and the uuid is looked up. Otherwise the uuid is scraped from the page. A
 * set username triggers an email/password login that fills _headers and _lLastLoginMillis, and the
 * camera is picked by index from the account's camera list. resetPaths clears _headers to force a
 * new login, and resetPathsIfNeeded does this once a login is older than 15 minutes.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;

public class CameraNestWebsite extends CameraStubMjpeg
{
	public static final String CAMERA_NEST_WEBSITE = "Nest Cam";

	long _lLastLoginMillis;
	
	static final int CAPABILITIES=17;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory,String strModel)
		{
			super(strCategory,strModel,CAPABILITIES);
		}
		
		@Override
		public boolean isDvr() { return false; }
		@Override
		public String getComment() { return "Put www.nest.com in IP field. For public/shared cam, put camera name in Ch.# field and enter password for shared cam. For private cam, put camera index in Ch.# field and enter username/password."; }
	}

	public CameraNestWebsite(CameraProviderInterface provider,String strUrlRoot,String strUsername,String strPassword)
	{
		// The URL root the user entered is ignored; m_strUrlRoot is fixed to the API host, which
		// is used as the image host when none is found.
		super(provider,"https://nexusapi.camera.home.nest.com",strUsername,strPassword);
		
		setHttpVersion("1.1");
	}
	
	@Override
	public String getUrlRoot()
	{
		// The key combines the API root, the username and the channel, so different accounts or
		// cameras get different keys; it is computed once and then reused.
		if (m_strCamHash==null)
			m_strCamHash=m_strUrlRoot+"/"+getUsername()+"/"+getCamInstance();
		
		return m_strCamHash;
	}
	
	@Override
	void resetPaths(boolean bResetJpeg,boolean bResetMjpeg)
	{
		// Clearing host state, audio paths and _headers makes the next getJpegUrl call log in from
		// scratch.
		HostInfo.clear(m_strUrlRoot);
		
		resetAudioPathsFfmpeg();
		_headers=null;
		super.resetPaths(bResetJpeg,bResetMjpeg);
	}
	
	// login again after 15 minutes
	void resetPathsIfNeeded()
	{
		// The check applies only while logged in; 15*60000 is 900000 ms.
		if (_headers!=null)
			if (System.currentTimeMillis()-_lLastLoginMillis>15*60000L)
				resetPaths(true,true);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth,int iScreenHeight,boolean bIsVisible)
	{
		// The channel value serves as the uuid unless a lookup below yields a real one.
		String strUuid=m_strCamInstance;
		if (StringUtils.isEmpty(getUsername())) //shared cam
		{
			String strUrlOld,strUrlNew,strUrl,strPost,strResult;
			strUrlOld="https://video.nest.com/live/"+m_strCamInstance;
			strUrlNew="https://www-video.nest.com/api/live-streams/"+m_strCamInstance;
			strUrl=strUrlNew; strResult=WebCamUtils.loadWebCamTextManual(strUrl,null,null,15000);
			// A 404 from the newer endpoint falls back to the older live page.
			if (WebCamUtils.getLastUrlResponse().getStatusCode()==404)
				{ strUrl=strUrlOld; strResult=WebCamUtils.loadWebCamTextManual(strUrl,null,null,15000); }
			if (WebCamUtils.getLastUrlResponse().getStatusCode()==401)
			{
				// A 401 means the shared cam is password protected; without a password there is
				// nothing to try, so null is returned.
				if (StringUtils.isEmpty(getPassword()))
					return null;
				strUrl="https://video.nest.com/api/dropcam/share.login";
				strPost=String.format("password=%1$s&token=%2$s",getPasswordUrlEncoded(),m_strCamInstance);
				strResult=WebCamUtils.postWebCamTextManual(strUrl,null,null,null,15000,strPost);
				String strSessionToken=StringUtils.getValueBetween(strResult,"\"session_token\": \"","\"");
				// With no session token, status 401 is recorded so the caller sees an
				// authentication failure.
				if (strSessionToken==null)
				{
					WebCamUtils.getLastUrlResponse().set(null,401,-1,null);
					return null;
				}
				_headers=new ArrayList<Header>();
				_headers.add(new Header("Cookie",String.format("website_2=%1$s",strSessionToken)));

				strUrl=String.format("https://video.nest.com/api/dropcam/cameras.get_by_public_token?token=%1$s",m_strCamInstance);
				strResult=WebCamUtils.loadWebCamTextManual(strUrl,null,null,_headers,15000);
				strUuid=StringUtils.getValueBetween(strResult,"\"uuid\": \"","\"");
			}
			else
			if (strResult!=null)
			{
				// The value runs from "uuid=" to the next quote and is cut at the first '&', so
				// uuid=abc&w=1 gives "abc"; an '&' at position 0 is not cut.
				String strUuidReal=StringUtils.getValueBetween(strResult,"uuid=","\"");
				if (strUuidReal!=null)
				{
					int iStart=strUuidReal.indexOf("&");
					if (iStart>0) strUuidReal=strUuidReal.substring(0,iStart);
					strUuid=strUuidReal;
				}
			}
			
			// The host is chosen in this order: the domain from the JSON, then the image meta URL
			// up to "/get_image", then the API root.
			String strHost=StringUtils.getValueBetween(strResult,"\"nexus_api_nest_domain_host\": \"","\"");
			if (strHost!=null) strHost="https://"+strHost;
			if (strHost==null)
			{
				String strImageUrl=StringUtils.getValueBetween(strResult,"itemprop=\"image\" content=\"","\"");
				strHost=StringUtils.getValueBetween(strImageUrl,null,"/get_image");
			}
			if (strHost==null)
				strHost=m_strUrlRoot;

			// For example, width 640 gives host + "/get_image?width=640&uuid=" + the uuid.
			String strNewUrl=strHost+String.format("/get_image?width=%1$d&uuid=%2$s",iScreenWidth,strUuid);

			return strNewUrl;
		}
		else
		{
			resetPathsIfNeeded();
			
			if (_headers==null)
			{
				String strUrl,strPost,strResult;

				strUrl="https://home.nest.com/session";
				strPost=String.format("email=%1$s&password=%2$s",getUsernameUrlEncoded(),getPasswordUrlEncoded());
				ArrayList<Header> responseHeaders=new ArrayList<Header>();
				strResult=WebCamUtils.postWebCamTextManual(strUrl,null,null,null,15000,strPost,responseHeaders);
				String strCookie=WebCamUtils.getCookie(responseHeaders);
				// Login fails when no cookie comes back or the text reports invalid credentials;
				// only the latter records 401, so other failures keep the last response's status.
				if (strCookie==null || StringUtils.contains(strResult,"invalid user credentials"))
				{
					if (StringUtils.contains(strResult,"invalid user credentials"))
						WebCamUtils.getLastUrlResponse().set(null,401,-1,null);
					return null;
				}
				String strAccessToken=StringUtils.getValueBetween(strResult,"\"access_token\":\"","\"");
				ArrayList<Header> headers=new ArrayList<Header>(); headers.add(new Header("Cookie",strCookie));
				// _headers and headers are the same list, so the later clear and add leave
				// _headers holding the combined cookie and the Referer.
				_headers=headers;
				_lLastLoginMillis=System.currentTimeMillis();
				
				strUrl="https://home.nest.com/dropcam/api/login";
				strPost=String.format("access_token=%1$s",strAccessToken);
				strResult=WebCamUtils.postWebCamTextManual(strUrl,null,null,_headers,15000,strPost,responseHeaders);
				String strImageServerSessionToken=StringUtils.getValueBetween(strResult,"\"session_token\":\"","\"");
				
				// The image-server session token from the second login is added as the website_2
				// cookie.
				strCookie+="; website_2="+strImageServerSessionToken+"; _ga=GA_CLIENT_ID_PLACEHOLDER; _gat=1";

				headers.clear();
				headers.add(new Header("Cookie",strCookie));
				headers.add(new Header("Referer","https://home.nest.com/"));
			}

			String strUrlRoot=m_strUrlRoot;
			
			// A channel shorter than 10 characters is a 1-based camera index to look up; a longer
			// one is used directly as the uuid.
			if (_headers!=null && (m_strCamInstance==null || m_strCamInstance.length()<10))
			{
				int iCamInstance=StringUtils.toint(m_strCamInstance,1)-1;

				String strUuidReal=null;
				String strUrl,strResult;
				strUrl="https://home.nest.com/dropcam/api/cameras";
				strResult=WebCamUtils.loadWebCamTextManual(strUrl,null,null,_headers,15000);
				Ptr<Integer> pStart=new Ptr<Integer>(0);
				// Each camera entry is found by its talkback_stream_host marker, and pStart
				// advances past it; for Ch.# "3" the uuid after the third marker is taken. If
				// fewer entries exist, pStart turns negative and the loop stops, leaving strUuid
				// as the channel string.
				for (int iCam=0; iCam<=iCamInstance; iCam++)
				{
					StringUtils.getValueBetween(strResult,"\"talkback_stream_host\":\"","\"",pStart);
					if (pStart.get()<0)
						break;
					
					Ptr<Integer> p=new Ptr<Integer>(pStart.get());
					String strValue=StringUtils.getValueBetween(strResult,"\"uuid\":\"","\"",p);
					if (strValue==null)
						break;
					
					if (iCam==iCamInstance)
					{
						strUuidReal=strValue;
						
						// The domain search restarts at the same entry, so the domain belongs to
						// the chosen camera.
						p.set(pStart.get());
						String strDomain=StringUtils.getValueBetween(strResult,"\"nexus_api_nest_domain_host\":\"","\"",p);
						if (strDomain!=null)
							strUrlRoot="https://"+strDomain;
						break;
					}
				}
				
				if (strUuidReal!=null)
					strUuid=strUuidReal;
			}
			
			// strUrlRoot is the chosen camera's domain when one was found, otherwise the API root.
			return strUrlRoot+String.format("/get_image?width=%1$d&uuid=%2$s",iScreenWidth,strUuid);
		}
	}

}
