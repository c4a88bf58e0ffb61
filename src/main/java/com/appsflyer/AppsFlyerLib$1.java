/*
 * Callback that holds an attribution map and a weak reference to a context. On success (ˊ) it
 * merges the received entries into the held map, saves it as JSON and passes it to
 * AppsFlyerLib.access$6800. On failure (ˎ) it acts only when AppsFlyerLib.ˏॱ is non-null: it saves
 * the held map and passes the message to onAttributionFailure.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements s.c {
  private AppsFlyerLib lib;
  private Map map;
  private WeakReference reference;

  AppsFlyerLib$1(AppsFlyerLib paramAppsFlyerLib, Map paramMap, WeakReference paramWeakReference) {
    lib = paramAppsFlyerLib;
    map = paramMap;
    reference = paramWeakReference;
  }
  
  public final void ˎ(String paramString) {
    if (AppsFlyerLib.ˏॱ != null) {
      saveAttributionData(map);
      AppsFlyerLib.ˏॱ.onAttributionFailure(paramString);
    } 
  }
  
  public final void ˊ(Map<String, String> paramMap) {
    Iterator<String> iterator = paramMap.keySet().iterator();
    while (iterator.hasNext()) {
      String str = iterator.next();
      map.put(str, paramMap.get(str));
    } 
    saveAttributionData(map);
    AppsFlyerLib.access$6800(map);
  }
  
  private void saveAttributionData(Map<String, String> paramMap) {
    // The context is held weakly, so once it has been collected nothing is written and the data is
    // dropped without notice.
    if (reference.get() != null) {
      String str = (new JSONObject(paramMap)).toString();
      AppsFlyerLib.access$5100((Context) reference.get(), "deeplinkAttribution", str);
    } 
  }
}
