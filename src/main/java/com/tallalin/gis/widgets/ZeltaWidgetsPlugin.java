/*
 * Bridges a Capacitor web layer to the app's home-screen widgets: calls can set or clear a scope,
 * publish snapshots, list placed widget instances and ask the launcher to pin one. The calls that
 * change stored data (setScope, clear, publish) go through WidgetStore and then have
 * WidgetProvider refresh every widget so they redraw. setScope returns a generation number, and
 * publish hands a caller-supplied scope and generation to WidgetStore.
 */
package com.tallalin.gis.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ZeltaWidgets")
public class ZeltaWidgetsPlugin extends Plugin {
  /**
   * A missing "scope" defaults to "" and is rejected, as is any scope longer than 300 characters,
   * before anything is stored.
   */
  @PluginMethod
  public void setScope(PluginCall call) { String scope=call.getString("scope",""); if(scope.isEmpty()||scope.length()>300){call.reject("invalid-widget-scope");return;} long g=WidgetStore.setScope(getContext(),scope); WidgetProvider.refreshAll(getContext()); call.resolve(new JSObject().put("generation",g)); }
  @PluginMethod public void clear(PluginCall call){ WidgetStore.clear(getContext()); WidgetProvider.refreshAll(getContext()); call.resolve(); }
  /**
   * Only providers in this app's package with a non-empty WidgetProvider key count, and each
   * placed widget id under them becomes one entry carrying its stored options.
   */
  @PluginMethod
  public void getInstances(PluginCall call){ JSArray a=new JSArray(); AppWidgetManager m=AppWidgetManager.getInstance(getContext()); for(AppWidgetProviderInfo i:m.getInstalledProviders()){ if(!i.provider.getPackageName().equals(getContext().getPackageName())) continue; String k=WidgetProvider.key(getContext(),i.provider); if(k.isEmpty()) continue; for(int id:m.getAppWidgetIds(i.provider)) a.put(new JSObject().put("id",id).put("key",k).put("options",WidgetStore.options(getContext(),id))); } call.resolve(new JSObject().put("instances",a)); }
  /**
   * A missing generation becomes -1. Any exception from reading or storing rejects the call before
   * the refresh runs.
   */
  @PluginMethod
  public void publish(PluginCall call){ try{ JSArray s=call.getArray("snapshots",new JSArray()); WidgetStore.publish(getContext(),call.getString("scope",""),call.getInt("generation",-1),s); WidgetProvider.refreshAll(getContext()); call.resolve(); }catch(Exception e){ call.reject("widget-publication-rejected",e);} }
  /**
   * Pinning needs Android 8.0 (API 26) and launcher support; otherwise, or when no provider's key
   * matches, "requested" stays false, and only the first match is tried.
   */
  @PluginMethod
  public void requestPin(PluginCall call){ String k=call.getString("key",""); boolean ok=false; AppWidgetManager m=AppWidgetManager.getInstance(getContext()); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O&&m.isRequestPinAppWidgetSupported()) for(AppWidgetProviderInfo i:m.getInstalledProviders()) if(i.provider.getPackageName().equals(getContext().getPackageName())&&k.equals(WidgetProvider.key(getContext(),i.provider))){ok=m.requestPinAppWidget(i.provider,null,null);break;} call.resolve(new JSObject().put("requested",ok)); }
  /**
   * Fires on every resume with an empty payload, so listeners learn nothing about what changed.
   */
  @Override protected void handleOnResume(){ notifyListeners("widgetsChanged",new JSObject()); }
}
