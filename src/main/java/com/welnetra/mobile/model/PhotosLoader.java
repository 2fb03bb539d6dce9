/*
 * Turns a stage's photo XML into a Photo.Photos list and sends it to listeners as a PhotosLoaded
 * StageEvent on the main thread. loadPhotos builds the stage's URL from the template and starts a
 * load that carries the stage as its data. loadFromXMLWithData gets that stage back, parses the
 * photos, sorts them newest first and dispatches. unloaded hands the same stage, and its URL, to
 * the base class's request and version cleanup.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.util.Collections;
import java.util.Comparator;

/**
 * Loads a stage's photos (photos/stage$STAGE_NUMBER$photos.xml):
 *
 *   <photos version="1">
 *     <photo>
 *       <id>3</id>
 *       <time>1720000500000</time>           when it was taken (ms)
 *       <source>https://.../3_small.jpg</source>   one per size, smallest first
 *       <source>https://.../3_large.jpg</source>
 *     </photo>
 *   </photos>
 *
 * Photos come out newest first; photos without a source are left out.
 */
public class PhotosLoader extends BaseLoader
{
	public static final String PhotosLoaded = "PhotosLoader_PhotosLoaded";

	public String getPhotosURL(Stage stage)
	{
		// With no template this returns an empty string rather than null, which loadPhotos and
		// unloaded both need because they call length() on it.
		return (template != null && template.length() > 0) ? stringFromTemplateAndStage(template, stage) : "";
	}

	public void loadPhotos(Stage stage)
	{
		String url = getPhotosURL(stage);
		// The stage travels as the request data, so the answer can be matched to its stage.
		if (url.length() > 0) loadString(url, stage, XMLLoader.RetryForever, delay);
	}

	public void unloaded(Stage stage)
	{
		killRequestForData(stage);
		flushMemoryVersionsForURL(getPhotosURL(stage));
	}

	@Override
	protected void loadFromXMLWithData(XML xml, Object data) throws Exception
	{
		XML photosXML = xml.getChild("photos");
		// With no photos root, or data that is not a Stage, the answer is dropped and no event is
		// sent.
		if (photosXML == null || !(data instanceof Stage)) return;
		Stage stage = (Stage) data;

		Photo.Photos photos = new Photo.Photos();
		photos.version = photosXML.getAttributeLong("version", loadedVersion);
		for (XML photoXML : photosXML.getChildren("photo"))
		{
			Photo photo = new Photo();
			photo.photo_id = photoXML.getChildLong("id", 0);
			photo.timestamp = photoXML.getChildLong("time", 0);
			for (XML sourceXML : photoXML.getChildren("source"))
			{
				// Empty source elements are skipped, so index 0 holds the smallest real URL.
				if (sourceXML.getText().length() > 0) photo.sources.add(sourceXML.getText());
			}
			// A photo with no usable source is left out, so getSource never returns "" for a
			// listed photo.
			if (photo.sources.size() > 0) photos.allPhotos.add(photo);
		}
		Collections.sort(photos.allPhotos, new Comparator<Photo>()
		{
			public int compare(Photo lhs, Photo rhs)
			{
				// The comparison is reversed to put the newest first: photos at 500 and 900 come
				// out 900, then 500. Ties keep file order because Collections.sort is stable.
				return (lhs.timestamp < rhs.timestamp) ? 1 : ((lhs.timestamp > rhs.timestamp) ? -1 : 0);
			}
		});

		dispatchEventOnMainThread(new StageEvent(stage, PhotosLoaded, photos));
	}
}
