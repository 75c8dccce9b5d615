/*
 * Holds one playlist track: its uri, title, description and type string, plus artist, album and
 * year, which only fromJson and the parcel creator fill in. It converts to and from JSON for the
 * saved playlist, and to and from a Parcel. Each pair keeps the same field order, so a round trip
 * gives back every field, nulls included.
 */
package com.torvevio.ommkeltoumm;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A track of a playlist: an asset file, a remote file ("url") or a live SHOUTcast stream.
 */
public class AudioItem implements Parcelable
{
  /**
   * The type is kept as given; a string that matches none of these makes isAsset, isShoutcast and
   * isCacheable all return false.
   */
  static final String TYPE_ASSET = "asset";
  static final String TYPE_URL = "url";
  static final String TYPE_SHOUTCAST = "shoutcast";

  private final String uri;
  private final String title;
  private final String description;
  private final String type;
  private String artist;
  private String album;
  private String year;

  public AudioItem(String uri, String title, String description, String type)
  {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  public String getUri() { return uri; }
  public String getTitle() { return title; }
  public String getDescription() { return description; }
  public String getArtist() { return artist; }
  public String getAlbum() { return album; }
  public String getYear() { return year; }

  public boolean isAsset() { return TYPE_ASSET.equals(type); }
  public boolean isShoutcast() { return TYPE_SHOUTCAST.equals(type); }

  /** @return whether the item is a remote file that the audio cache can hold. */
  public boolean isCacheable() { return TYPE_URL.equals(type); }

  public StreamInfo getStreamInfo()
  {
    return new StreamInfo(isShoutcast());
  }

  /** @return whether both items are there and have the same uri. */
  public static boolean isSame(AudioItem a, AudioItem b)
  {
    // Compares only the uris, so an item without a uri matches nothing, not even another item
    // without one.
    return (a != null) && (b != null) && (a.uri != null) && a.uri.equals(b.uri);
  }

  JSONObject toJson() throws JSONException
  {
    // org.json leaves out a key whose value is null, and fromJson reads any missing key back as
    // null.
    return new JSONObject().put("uri", uri).put("title", title).put("description", description)
        .put("type", type).put("artist", artist).put("album", album).put("year", year);
  }

  static AudioItem fromJson(JSONObject json)
  {
    AudioItem item = new AudioItem(json.optString("uri", null), json.optString("title", null),
        json.optString("description", null), json.optString("type", null));
    item.artist = json.optString("artist", null);
    item.album = json.optString("album", null);
    item.year = json.optString("year", null);
    return item;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(type);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel in)
    {
      // Java evaluates arguments left to right, so the four reads fill uri, title, description and
      // type in the order writeToParcel wrote them.
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
}
