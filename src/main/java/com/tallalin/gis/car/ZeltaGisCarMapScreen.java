package com.tallalin.gis.car;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import androidx.car.app.AppManager;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.CarLocation;
import androidx.car.app.model.Header;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Metadata;
import androidx.car.app.model.Place;
import androidx.car.app.model.PlaceListMapTemplate;
import androidx.car.app.model.PlaceMarker;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.MapController;
import androidx.car.app.navigation.model.MapWithContentTemplate;
import androidx.car.app.versioning.CarAppApiLevels;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.tallalin.gis.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Pantalla principal de Android Auto: mapa del proyecto + acciones.
 *
 * <p>Usa {@link PlaceListMapTemplate} <b>solo cuando la app no dibuja</b> (host sin soporte del mapa
 * propio). En el caso habitual delega el render en {@link CarMapSurface} (mapa propio sobre la
 * superficie) y muestra un {@link MapWithContentTemplate} con la ActionStrip a la derecha. El listado
 * de elementos se abre desde el botón dentro del propio mapa (toggle).
 */
public class ZeltaGisCarMapScreen extends Screen implements CarMapSurface.Listener {

    static final String MARKER = "zg-map";
    private static final float DEFAULT_ZOOM = 17f;

    private final String projectId;
    private CarProjectStore.CarProject project;

    /** Render motor propio; nulo si el host no soporta el mapa propio. */
    private final CarMapSurface surfaceMap;

    /** True cuando el usuario ha pedido el listado de elementos en lugar del mapa a pantalla completa. */
    private boolean showList = false;
    private final CarLocationProvider locationProvider;
    private boolean permissionRequested;
    /** Última ubicación del usuario recibida; nulo hasta el primer fix. */
    private Location userLocation;
    /** Avisa una sola vez si no hay permiso de ubicación. */
    private boolean locationNoticeShown;
    /** Aplica una vez el ajuste "Seguir al usuario" y recuerda si se modificó. */
    private boolean followSettingSeen;
    private boolean lastFollowSetting;
    /** La primera vez que llega un fix se repinta la pantalla (una sola vez). */
    private boolean firstFixDone;

    /** Fix considerado utilizable para grabar una captura (no más de ~15 s de antigüedad). */
    private static final long FRESH_FIX_MS = 15_000L;
    /** Velocidad (m/s) a partir de la cual se considera que el vehículo circula. */
    private static final float MOVING_SPEED_MPS = 2.5f;

    // Cacheados una vez por pantalla/proyecto (no consultarlos en cada pintura del mapa).
    private final List<CarBasemapStore.Basemap> basemaps;
    private final List<CarBasemapStore.Basemap> overlayCatalog;

    public ZeltaGisCarMapScreen(CarContext carContext, String projectId) {
        super(carContext);
        this.projectId = projectId;
        this.project = CarProjectStore.readProject(carContext, projectId);
        // The marker lets other screens return to this one by name with popTo.
        this.setMarker(MARKER);
        if (supportsOwnMap()) {
            this.basemaps = CarBasemapStore.read(carContext);
            this.surfaceMap = new CarMapSurface(carContext, this);
            // Orientación persistida entre sesiones.
            this.surfaceMap.setHeadingUp(carContext.getSharedPreferences("car_map_view", Context.MODE_PRIVATE)
                    .getBoolean("heading_up", false));
            // Estado guardado del listado.
            this.showList = carContext.getSharedPreferences("car_map_view", Context.MODE_PRIVATE)
                    .getBoolean("show_list", false);
            // The surface receives drawing callbacks only in own-map mode. In host mode nothing is
            // registered.
            carContext.getCarService(AppManager.class).setSurfaceCallback(this.surfaceMap);
        } else {
            this.basemaps = Collections.emptyList();
            this.surfaceMap = null;
        }
        this.overlayCatalog = CarBasemapStore.readOverlays(carContext);
        this.locationProvider = new CarLocationProvider(carContext, this::onLocationChanged);

        // ON_STOP and ON_DESTROY both stop location and deactivate the surface. Only ON_DESTROY
        // also resets the stored list state and closes the surface.
        getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_START) {
                if (surfaceMap != null) {
                    surfaceMap.setActive(true);
                }
                // Without permission nothing starts here. ensureLocation, called from
                // onGetTemplate, handles the request.
                if (CarLocationProvider.hasPermission(getCarContext())) {
                    this.locationProvider.start();
                }
            } else if (event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_DESTROY) {
                this.locationProvider.stop();
                if (surfaceMap != null) {
                    surfaceMap.setActive(false);
                }
                if (event == Lifecycle.Event.ON_DESTROY) {
                    // Dejar el listado cerrado para el siguiente inicio.
                    getCarContext().getSharedPreferences("car_map_view", Context.MODE_PRIVATE)
                            .edit().putBoolean("show_list", false).apply();
                    if (surfaceMap != null) {
                        surfaceMap.close();
                    }
                }
            }
        });
    }

    /** True si el host soporta el mapa propio (nivel de API de Car App >= 7). */
    private boolean supportsOwnMap() {
        try {
            // If the API level cannot be read, the screen takes the host-drawn path. The result is
            // fixed at construction for the screen's whole life, because surfaceMap is final.
            return getCarContext().getCarAppApiLevel() >= CarAppApiLevels.LEVEL_7;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Se llama en {@link #onGetTemplate()}: pide el permiso de ubicación si falta (la primera vez
     * lanza el diálogo del host) o arranca el GPS si ya está concedido.
     */
    private void ensureLocation() {
        if (CarLocationProvider.hasPermission(getCarContext())) {
            locationProvider.start();
        } else if (!permissionRequested) {
            // The flag is set before the request, so later onGetTemplate calls do not launch the
            // host dialog again. After one refusal, the only response is the single toast.
            permissionRequested = true;
            getCarContext().requestPermissions(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION),
                    (granted, rejected) -> {
                        if (granted != null && !granted.isEmpty()) {
                            locationProvider.start();
                        } else {
                            announceLocationUnavailable();
                        }
                        // The template is rebuilt whatever the outcome, so items built from the
                        // permission state, such as setCurrentLocationEnabled, pick up the new
                        // value.
                        invalidate();
                    });
        } else {
            announceLocationUnavailable();
        }
    }

    /** Avisa (un solo toast) de que falta el permiso de ubicación. */
    private void announceLocationUnavailable() {
        // Permission is checked again here, so no toast appears if it was granted after the flag
        // path was taken.
        if (locationNoticeShown || CarLocationProvider.hasPermission(getCarContext())) {
            return;
        }
        locationNoticeShown = true;
        CarToast.makeText(getCarContext(), CarStrings.get(getCarContext(), R.string.car_location_needed),
                CarToast.LENGTH_LONG).show();
    }

    private void onLocationChanged(Location location) {
        // Con mapa propio, solo se guarda la ubicación si la superficie la acepta.
        if (surfaceMap == null || surfaceMap.setUserLocation(location)) {
            // A copy is stored, so later changes to the caller's Location object do not change
            // userLocation.
            userLocation = new Location(location);
            // Primer fix: repintar una sola vez.
            if (!firstFixDone) {
                firstFixDone = true;
                // Only the first accepted fix rebuilds the template. This is what re-evaluates
                // recenterAction's enabled state; later fixes do not trigger invalidate.
                invalidate();
            }
        }
    }

    /** Última ubicación solo si es reciente; evita grabar una posición vieja. */
    private Location freshLocation() {
        if (userLocation == null) {
            return null;
        }
        // Nanoseconds become milliseconds by dividing by 1,000,000. A fix taken 20 s ago gives an
        // age of 20000 ms, which is over FRESH_FIX_MS, so the result is null and a capture falls
        // back to the map or project centre.
        long ageMs = (SystemClock.elapsedRealtimeNanos() - userLocation.getElapsedRealtimeNanos()) / 1_000_000L;
        return ageMs <= FRESH_FIX_MS ? userLocation : null;
    }

    // ---------- acciones de la ActionStrip ----------

    /** Botón para volver a la lista de proyectos. Solo se usa en el modo host. */
    private Action projectsAction() {
        return new Action.Builder()
                .setTitle(CarStrings.get(getCarContext(), R.string.car_projects))
                .setOnClickListener(() -> getScreenManager().popTo(ZeltaGisCarScreen.MARKER))
                .build();
    }

    private Action recenterAction() {
        // The enabled state is fixed when the template is built. It changes only on the next
        // invalidate.
        boolean hasFix = surfaceMap != null && surfaceMap.hasUserFix();
        return new Action.Builder()
                .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.ic_car_location)).build())
                .setEnabled(hasFix)
                .setOnClickListener(() -> {
                    if (surfaceMap == null) {
                        return;
                    }
                    surfaceMap.recenterOnUser();
                    invalidate();
                })
                .build();
    }

    /** Abre/cierra el listado de elementos sobre el mapa (toggle del botón de la barra). */
    private Action listToggleAction() {
        return new Action.Builder()
                .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.ic_car_list)).build())
                .setOnClickListener(() -> {
                    showList = !showList;
                    // The list state is saved on every toggle, so it survives a stop and start.
                    // ON_DESTROY clears it.
                    getCarContext().getSharedPreferences("car_map_view", Context.MODE_PRIVATE)
                            .edit().putBoolean("show_list", showList).apply();
                    invalidate();
                })
                .build();
    }

    /** Botón de captura. */
    private Action markAction() {
        return new Action.Builder()
                .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.ic_car_mark)).build())
                .setOnClickListener(this::startCapture)
                .build();
    }

    private Action settingsAction() {
        return new Action.Builder()
                .setTitle(CarStrings.get(getCarContext(), R.string.car_settings))
                .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.ic_car_settings)).build())
                .setOnClickListener(() -> getScreenManager()
                        .push(new ZeltaGisCarSettingsScreen(getCarContext(), project)))
                .build();
    }

    /**
     * Pulsar «Marcar» abre la elección del tipo de captura. La ubicación usada es, por orden:
     *  1. el fix si es reciente;
     *  2. sin fix, el centro actual del mapa propio;
     *  3. si no, el centro del proyecto;
     *  4. si no hay ninguna, NO se graba.
     */
    private void startCapture() {
        // A local copy is taken because onGetTemplate may replace project while this runs.
        CarProjectStore.CarProject p = project;
        if (p == null) {
            return;
        }
        CarSettingsStore.Settings prefs = CarSettingsStore.read(getCarContext());

        Location fix = freshLocation();

        // Salvaguarda «solo parado»: si vamos a más de ~9 km/h, no se graba.
        // Solo se aplica cuando hay un fix real.
        if (prefs.parkedOnly && fix != null && fix.hasSpeed()
                && fix.getSpeed() > MOVING_SPEED_MPS) {
            CarToast.makeText(getCarContext(), CarStrings.get(getCarContext(), R.string.car_parked_warning),
                    CarToast.LENGTH_LONG).show();
            return;
        }

        double lon;
        double lat;
        float accuracy = 0f;
        boolean hasMeasuredAccuracy = false;
        if (fix != null) {
            lon = fix.getLongitude();
            lat = fix.getLatitude();
            // Any fresh fix counts as measured, even one without an accuracy value; in that case
            // the accuracy passed on stays 0. The map-centre and project-centre fallbacks leave
            // both at false/0.
            hasMeasuredAccuracy = true;
            if (fix.hasAccuracy()) {
                accuracy = fix.getAccuracy();
            }
        } else if (surfaceMap != null && surfaceMap.hasView()) {
            // Sin GPS, el punto va donde está centrado el mapa. Precisión desconocida (0).
            lon = surfaceMap.getCenterLon();
            lat = surfaceMap.getCenterLat();
        } else if (p.hasCenter) {
            lon = p.centerLon;
            lat = p.centerLat;
        } else {
            // There is no toast here; the press simply does nothing.
            return; // sin ubicación real ni vista a la que acudir
        }

        // Tipo de elemento por defecto ya elegido en los ajustes.
        getScreenManager().push(new ZeltaGisCarCaptureTypeScreen(getCarContext(), p, lon, lat, accuracy,
                hasMeasuredAccuracy, prefs.defaultElement));
    }

    // ---------- resolución de Ajustes → datos de render ----------

    /**
     * Color del pin según el elemento (cabecera) y, si no hay datos, según la capa; a falta de ambos,
     * el color del proyecto; a falta de todo, el color por defecto del host (nulo → DEFAULT).
     */
    private CarColor markerColor(CarProjectStore.CarFeature feature, Map<String, String> layerColors) {
        // Lookup order is element colour, layer colour, project colour. Any step that leaves
        // fromHex with a null result ends in CarColor.DEFAULT.
        String c = feature.elementColor;
        if (c == null) {
            c = layerColors.get(feature.layerId);
        }
        if (c == null && project != null) {
            c = project.color;
        }
        CarColor parsed = CarColors.fromHex(c);
        return parsed != null ? parsed : CarColor.DEFAULT;
    }

    /** Capa base activa, siguiendo la ruta configurada en Ajustes. */
    private CarBasemapStore.Basemap resolveBase(CarSettingsStore.Settings s) {
        if (!s.isSatellite()) {
            return CarBasemapStore.byKey(basemaps, "osm");
        }
        // Satélite: la ortofoto «pnoa» cuando la vista está en España; si no, el satélite global;
        // y si tampoco existe, OSM.
        if (viewIsInSpain()) {
            // The pnoa base is used only when the view centre falls inside Spain and that key
            // exists in the cached basemaps. Otherwise the satellite base is tried, then osm.
            CarBasemapStore.Basemap ortho = CarBasemapStore.byKeyOrNull(basemaps, "pnoa");
            if (ortho != null) {
                return ortho;
            }
        }
        CarBasemapStore.Basemap sat = CarBasemapStore.byKeyOrNull(basemaps, "satellite");
        return sat != null ? sat : CarBasemapStore.byKey(basemaps, "osm");
    }

    /** Overlays activos según Ajustes, filtrados por parche geográfico y en el orden de Ajustes. */
    private List<CarBasemapStore.Basemap> resolveOverlays(CarSettingsStore.Settings s) {
        boolean spain = viewIsInSpain();
        boolean galicia = viewIsInGalicia();
        List<CarBasemapStore.Basemap> out = new ArrayList<>();
        // Output follows the order of s.overlays, not catalog order. A key with no catalog entry
        // is skipped. The break means only the first catalog entry with that key is ever
        // considered.
        for (String key : s.overlays) {
            for (CarBasemapStore.Basemap o : overlayCatalog) {
                if (o.key.equals(key)) {
                    if (overlayAvailable(o, spain, galicia)) {
                        out.add(o);
                    }
                    break;
                }
            }
        }
        return out;
    }

    /** Un overlay regional solo se muestra si la vista cae dentro de su parche; el resto, siempre. */
    static boolean overlayAvailable(CarBasemapStore.Basemap o, boolean spain, boolean galicia) {
        // Scopes other than "galicia" and "spain", including null, count as global and are always
        // shown.
        if ("galicia".equals(o.scope)) {
            return galicia;
        }
        if ("spain".equals(o.scope)) {
            return spain;
        }
        return true; // global
    }

    /** Centro de la vista (lon,lat); si no hay, la ubicación del usuario o el centro del proyecto. */
    private double[] viewLonLat() {
        // View centre is used first, then the surface fix, then the last stored location, then the
        // project centre. It returns null when none of these exist, and both region checks then
        // return false.
        if (surfaceMap != null && surfaceMap.hasView()) {
            return new double[]{surfaceMap.getCenterLon(), surfaceMap.getCenterLat()};
        }
        if (surfaceMap != null && surfaceMap.hasUserFix()) {
            return new double[]{surfaceMap.getUserLon(), surfaceMap.getUserLat()};
        }
        if (userLocation != null) {
            return new double[]{userLocation.getLongitude(), userLocation.getLatitude()};
        }
        if (project == null || !project.hasCenter) {
            return null;
        }
        return new double[]{project.centerLon, project.centerLat};
    }

    /** La vista está en España. */
    private boolean viewIsInSpain() {
        double[] ll = viewLonLat();
        return ll != null && CarGeography.isInSpain(ll[0], ll[1]);
    }

    /** La vista cae dentro del parche de Galicia. */
    private boolean viewIsInGalicia() {
        double[] ll = viewLonLat();
        return ll != null && CarGeography.isInGalicia(ll[0], ll[1]);
    }

    /**
     * Atribución de datos para la etiqueta del mapa (plana). Une la de la base y la de los overlays
     * activos, sin repetir fuentes.
     */
    private String attributionFor(CarBasemapStore.Basemap base, List<CarBasemapStore.Basemap> overlays) {
        StringBuilder total = new StringBuilder();
        appendAttribution(total, base);
        for (CarBasemapStore.Basemap o : overlays) {
            appendAttribution(total, o);
        }
        return total.toString();
    }

    /**
     * Añade la atribución de {@code b} si no aparece ya (evita «IGN · IGN · OpenStreetMap»).
     */
    private static void appendAttribution(StringBuilder total, CarBasemapStore.Basemap b) {
        if (b == null) {
            return;
        }
        String a = plainAttribution(b.attribution);
        // This is a substring test, so an attribution whose text already appears inside an earlier
        // one is also skipped. Empty attributions never add a separator.
        if (a.isEmpty() || total.indexOf(a) >= 0) {
            return;
        }
        if (total.length() > 0) {
            total.append(" · ");
        }
        total.append(a);
    }

    /** Reduce una atribución a texto plano (quita las etiquetas HTML de los proveedores). */
    private static String plainAttribution(String attribution) {
        if (attribution == null) {
            return "";
        }
        // Tags are removed before entities are decoded and whitespace is collapsed. "&copy;
        // <a>OpenStreetMap</a>" becomes "© OpenStreetMap".
        return attribution.replaceAll("<[^>]+>", "")
                .replace("&copy;", "©")
                .replace("&amp;", "&")
                .replace("&nbsp;", " ")
                .trim()
                .replaceAll("\\s+", " ");
    }

    /** Tema del mapa: forzado día/noche o siguiendo el tema del host. */
    private boolean resolveDarkMode(CarSettingsStore.Settings s) {
        if ("day".equals(s.theme)) {
            return false;
        }
        if ("night".equals(s.theme)) {
            return true;
        }
        return getCarContext().isDarkMode();
    }

    /** Geometrías a dibujar: proyecto completo menos las capas ocultas en Ajustes. */
    private List<CarProjectStore.CarFeature> visibleFeatures(CarSettingsStore.Settings s) {
        List<CarProjectStore.CarFeature> out = new ArrayList<>();
        if (project == null) {
            return out;
        }
        for (CarProjectStore.CarFeature f : project.features) {
            // Features with no coordinates or no geometry type are dropped here, as well as
            // features on hidden layers.
            if (s.isLayerHidden(f.layerId) || f.coordinates == null || f.geometryType == null) {
                continue;
            }
            out.add(f);
        }
        return out;
    }

    /**
     * Project enriched with captures waiting to sync so cars see them immediately. Only points can be
     * captured from the car, so synthetic features are point geometries.
     */
    private CarProjectStore.CarProject withPendingCaptures(CarProjectStore.CarProject base) {
        if (base == null) {
            return null;
        }
        List<CarCaptureStore.PendingCapture> pending =
                CarCaptureStore.read(getCarContext(), base.id);
        if (pending.isEmpty()) {
            return base;
        }

        List<CarProjectStore.CarFeature> all = new ArrayList<>(base.features);
        Set<String> seen = new HashSet<>();
        for (CarProjectStore.CarFeature feature : all) {
            seen.add(feature.id);
        }
        for (CarCaptureStore.PendingCapture capture : pending) {
            // Matching is by id only, so a capture that has already synced into the project cache
            // is not drawn twice.
            if (seen.contains(capture.id)) {
                continue; // already present in the project cache
            }
            CarProjectStore.CarElement element = findElement(base, capture.element);
            // With no matching element, the label stays empty and the title falls back to the
            // generic capture string.
            String elementLabel = element == null ? "" : element.label;
            String title = element != null ? element.label
                    : CarStrings.get(getCarContext(), R.string.car_capture_title);
            JSONArray coordinates = new JSONArray();
            try {
                // JSONArray.put(double) throws for NaN or infinite values, so a capture with such
                // coordinates is left out of the map instead of failing the whole template.
                coordinates.put(capture.lon).put(capture.lat);
            } catch (JSONException ignored) {
                continue;
            }
            // This is null only when the project has no layers at all.
            String layerId = capture.layerId != null ? capture.layerId : firstPointLayerId(base);
            all.add(new CarProjectStore.CarFeature(
                    capture.id, layerId, title, capture.element, elementLabel,
                    element == null ? null : element.color, null, null, capture.status,
                    null, null, null, capture.capturedAt, capture.lon, capture.lat,
                    true, "Point", coordinates));
        }
        // The feature count includes the pending captures. Every other field is carried over from
        // base.
        return new CarProjectStore.CarProject(
                base.id, base.name, base.color, all.size(), base.centerLon, base.centerLat,
                base.hasCenter, base.layers, base.elements, all);
    }

    private static CarProjectStore.CarElement findElement(CarProjectStore.CarProject project,
                                                          String elementId) {
        if (elementId == null) {
            return null;
        }
        for (CarProjectStore.CarElement element : project.elements) {
            if (element.id.equals(elementId)) {
                return element;
            }
        }
        return null;
    }

    /** Prefer a visible point layer; fall back to the first point layer, then any layer. */
    private static String firstPointLayerId(CarProjectStore.CarProject project) {
        for (CarProjectStore.CarLayer layer : project.layers) {
            // The geometry type match ignores case, so "point" and "POINT" both qualify.
            if ("Point".equalsIgnoreCase(layer.geometryType) && layer.visible) {
                return layer.id;
            }
        }
        for (CarProjectStore.CarLayer layer : project.layers) {
            if ("Point".equalsIgnoreCase(layer.geometryType)) {
                return layer.id;
            }
        }
        return project.layers.isEmpty() ? null : project.layers.get(0).id;
    }

    // ---------- CarMapSurface.Listener ----------

    private void onPanModeChanged(boolean panning) {
        // Sin acción al entrar o salir del modo pan.
    }

    @Override
    public void onFeatureTapped(CarProjectStore.CarFeature feature) {
        // Abre el detalle; el callback centra el mapa sobre el elemento.
        getScreenManager().push(new ZeltaGisCarFeatureScreen(getCarContext(), feature,
                () -> {
                    if (surfaceMap != null && feature.hasPoint) {
                        surfaceMap.centerOnFeature(feature.lon, feature.lat);
                    }
                }));
    }

    @Override
    public Template onGetTemplate() {
        ensureLocation();
        // Releer el proyecto: los cambios se reflejan sin reabrirlo. Si ya no existe, plantilla de fallo.
        // El proyecto se completa con las capturas pendientes de sincronizar, para verlas al instante
        // en el coche aunque aún no se hayan subido.
        this.project = withPendingCaptures(CarProjectStore.readProject(getCarContext(), projectId));
        if (project == null) {
            return new MessageTemplate.Builder(CarStrings.get(getCarContext(), R.string.car_project_missing))
                    .setTitle(CarStrings.get(getCarContext(), R.string.app_name))
                    .setHeaderAction(Action.BACK).build();
        }

        CarSettingsStore.Settings prefs = CarSettingsStore.read(getCarContext());

        if (surfaceMap != null) {
            return buildOwnMapTemplate(prefs);
        }

        // Sin mapa propio: el host dibuja el mapa.
        return buildHostMapTemplate(prefs);
    }

    // ---------- render con nuestro mapa propio ----------

    private Template buildOwnMapTemplate(CarSettingsStore.Settings prefs) {
        List<CarProjectStore.CarFeature> features = visibleFeatures(prefs);

        // ¿Qué base y qué overlays mostrar? (resueltos por ruta de Ajustes + centro de vista)
        CarBasemapStore.Basemap base = resolveBase(prefs);
        List<CarBasemapStore.Basemap> overlays = resolveOverlays(prefs);

        // La vista (centro/zoom/panning) la lleva la propia superficie; aquí se refresca el contenido.
        surfaceMap.setBase(base);
        surfaceMap.setOverlays(overlays);
        surfaceMap.setAttribution(attributionFor(base, overlays));
        surfaceMap.setProjectLayers(project.layers);
        surfaceMap.setDarkMode(resolveDarkMode(prefs));
        // Filtro nocturno solo cuando la base no es satélite.
        surfaceMap.setNightFilter(resolveDarkMode(prefs) && !prefs.isSatellite());
        surfaceMap.setFeatures(features);

        // «Seguir al usuario»: se aplica solo cuando el ajuste cambia (no flippar en cada recompose).
        if (!followSettingSeen || lastFollowSetting != prefs.follow) {
            surfaceMap.setFollow(prefs.follow);
            followSettingSeen = true;
            lastFollowSetting = prefs.follow;
        }

        // Encuadre inicial mientras no hay vista: sobre el usuario si hay fix; si no, sobre el
        // centro del proyecto; si tampoco, sobre su primera geometría.
        if (!surfaceMap.hasView()) {
            // If there is no fix, no project centre and no visible feature, the map is centred on
            // lon 0, lat 0 at DEFAULT_ZOOM.
            double lon = 0, lat = 0;
            if (surfaceMap.hasUserFix()) {
                lon = surfaceMap.getUserLon();
                lat = surfaceMap.getUserLat();
            } else if (project.hasCenter) {
                lon = project.centerLon;
                lat = project.centerLat;
            } else if (!features.isEmpty()) {
                lon = features.get(0).lon;
                lat = features.get(0).lat;
            }
            surfaceMap.centerOn(lon, lat, DEFAULT_ZOOM);
        }

        // Contenido según el modo: listado o mapa solo (mensaje placeholder).
        Template content = showList ? buildFeatureList(features) : buildMapOnlyContent(features);

        ActionStrip.Builder mapStrip = new ActionStrip.Builder()
                .addAction(Action.PAN)
                .addAction(recenterAction())
                .addAction(listToggleAction())
                .addAction(markAction());
        MapController mapController = new MapController.Builder()
                .setMapActionStrip(mapStrip.build())
                .setPanModeListener(this::onPanModeChanged)
                .build();

        MapWithContentTemplate.Builder b = new MapWithContentTemplate.Builder()
                .setContentTemplate(content)
                .setMapController(mapController);

        // Fuera del listado, ActionStrip propia: atrás, zoom y orientación.
        if (!showList) {
            // The right-side strip exists only in map-only mode. In list mode, back and zoom come
            // from contentHeader instead.
            ActionStrip.Builder rightStrip = new ActionStrip.Builder()
                    .addAction(new Action.Builder()
                            .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.ic_car_back)).build())
                            .setOnClickListener(() -> getScreenManager().pop()).build())
                    .addAction(zoomAction(R.drawable.ic_car_zoom_in, 1f))
                    .addAction(zoomAction(R.drawable.ic_car_zoom_out, -1f))
                    .addAction(orientationAction());
            b.setActionStrip(rightStrip.build());
        }
        return b.build();
    }

    /** Lista de elementos del proyecto para el coche (la usa {@link #buildOwnMapTemplate}). */
    private Template buildFeatureList(List<CarProjectStore.CarFeature> features) {
        // Se ordenan por cercanía y se corta a MAX_CONTENT_ITEMS.
        ItemList.Builder list = new ItemList.Builder();
        list.setNoItemsMessage(CarStrings.get(getCarContext(), R.string.car_no_features));
        // At most MAX_CONTENT_ITEMS rows are shown, the nearest ones when there are more.
        for (CarProjectStore.CarFeature f : nearestFeatures(features, MAX_CONTENT_ITEMS)) {
            Row.Builder row = new Row.Builder()
                    .setTitle(f.title)
                    .setBrowsable(true)
                    .setOnClickListener(() -> getScreenManager()
                            .push(new ZeltaGisCarFeatureScreen(getCarContext(), f,
                                    () -> {
                                        // Centra el mapa sobre el elemento.
                                        if (surfaceMap != null && f.hasPoint) {
                                            surfaceMap.centerOnFeature(f.lon, f.lat);
                                        }
                                    })));
            if (f.elementLabel != null && !f.elementLabel.isEmpty()) {
                row.addText(f.elementLabel);
            }
            list.addItem(row.build());
        }
        return new ListTemplate.Builder()
                .setHeader(contentHeader())
                .setSingleList(list.build())
                .build();
    }

    /** Cabecera superior (lista): nombre del proyecto, atrás y zoom. */
    private Header contentHeader() {
        return new Header.Builder()
                .setTitle(project.name)
                .setStartHeaderAction(Action.BACK)
                .addEndHeaderAction(zoomAction(R.drawable.ic_car_zoom_in, 1f))
                .addEndHeaderAction(zoomAction(R.drawable.ic_car_zoom_out, -1f))
                .build();
    }

    /** Botón de zoom: aplica el paso a la superficie y repinta. */
    private Action zoomAction(int iconRes, float delta) {
        return new Action.Builder()
                .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), iconRes)).build())
                .setOnClickListener(() -> {
                    // The ±1 step is passed to the surface as is. The template is rebuilt even
                    // when there is no surface.
                    if (surfaceMap != null) {
                        surfaceMap.zoomBy(delta);
                    }
                    invalidate();
                })
                .build();
    }

    /** Contenido del modo mapa: placeholder bajo la superficie del host. */
    private Template buildMapOnlyContent(List<CarProjectStore.CarFeature> features) {
        String message = features.isEmpty()
                ? CarStrings.get(getCarContext(), R.string.car_no_features)
                : CarStrings.get(getCarContext(), R.string.car_features_hint, features.size());
        return new MessageTemplate.Builder(message)
                .setTitle(project.name)
                .build();
    }

    /**
     * This is called only from buildOwnMapTemplate, where surfaceMap is not null.
     */
    private Action orientationAction() {
        return new Action.Builder()
                .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(),
                        surfaceMap.isHeadingUp() ? R.drawable.ic_car_heading : R.drawable.ic_car_north)).build())
                .setOnClickListener(() -> {
                    // The toggled state is saved and then read back for both the saved preference
                    // and the toast. The next construction restores it.
                    surfaceMap.setHeadingUp(!surfaceMap.isHeadingUp());
                    getCarContext().getSharedPreferences("car_map_view", Context.MODE_PRIVATE)
                            .edit().putBoolean("heading_up", surfaceMap.isHeadingUp()).apply();
                    CarToast.makeText(getCarContext(),
                            CarStrings.get(getCarContext(),
                                    surfaceMap.isHeadingUp() ? R.string.car_heading_up : R.string.car_north_up),
                            CarToast.LENGTH_SHORT).show();
                    invalidate();
                })
                .build();
    }

    /** Tope de elementos en la lista del host. */
    private static final int MAX_LIST_ITEMS = 100;
    /** Tope de ítems en el listado del mapa propio. */
    private static final int MAX_CONTENT_ITEMS = 40;

    /**
     * Elementos más cercanos al usuario (o al centro de vista si no hay fix), para al menos encabezar
     * la lista con lo relevante. El resto sigue disponible en el mapa.
     */
    private List<CarProjectStore.CarFeature> nearestFeatures(List<CarProjectStore.CarFeature> features, int max) {
        // At or under the cap, the list comes back unsorted, in project order. Sorting only
        // happens when items must be dropped.
        if (features.size() <= max) {
            return features;
        }
        // Reference order is user fix, then view centre, then project centre, else 0,0. This is
        // not the same order as viewLonLat, which prefers the view centre over the fix.
        double cx = 0, cy = 0;
        if (surfaceMap != null && surfaceMap.hasUserFix()) {
            cx = surfaceMap.getUserLon();
            cy = surfaceMap.getUserLat();
        } else if (surfaceMap != null && surfaceMap.hasView()) {
            cx = surfaceMap.getCenterLon();
            cy = surfaceMap.getCenterLat();
        } else if (project.hasCenter) {
            cx = project.centerLon;
            cy = project.centerLat;
        }
        List<CarProjectStore.CarFeature> sorted = new ArrayList<>(features);
        final double fx = cx, fy = cy;
        // Distance is planar on raw degrees and is used only for ordering. Features without a
        // point get Double.MAX_VALUE, so they sort after every point.
        sorted.sort(Comparator.comparingDouble(f -> f.hasPoint
                ? Math.hypot(f.lon - fx, f.lat - fy) : Double.MAX_VALUE));
        // This is a view over the sorted copy. The caller's list is never reordered.
        return sorted.subList(0, max);
    }

    // ---------- ruta sin mapa propio: el host dibuja el mapa ----------

    private Template buildHostMapTemplate(CarSettingsStore.Settings prefs) {
        // Mapa de color por capa para colorear los marcadores.
        Map<String, String> layerColors = new HashMap<>();
        for (CarProjectStore.CarLayer layer : project.layers) {
            layerColors.put(layer.id, layer.color);
        }

        ItemList.Builder list = new ItemList.Builder();
        list.setNoItemsMessage(CarStrings.get(getCarContext(), R.string.car_no_features));
        int added = 0;
        for (CarProjectStore.CarFeature f : project.features) {
            // The cap counts only rows that were added. Hidden and non-point features do not use
            // up the 100.
            if (added >= MAX_LIST_ITEMS) {
                break;
            }
            if (prefs.isLayerHidden(f.layerId) || !f.hasPoint) {
                continue; // el host solo pinta puntos
            }
            added++;
            PlaceMarker marker = new PlaceMarker.Builder()
                    .setColor(markerColor(f, layerColors))
                    .build();
            // CarLocation takes latitude first, unlike the lon, lat order used everywhere else in
            // this class.
            Place place = new Place.Builder(CarLocation.create(f.lat, f.lon)).setMarker(marker).build();
            Row.Builder row = new Row.Builder()
                    .setTitle(f.title)
                    .setMetadata(new Metadata.Builder().setPlace(place).build())
                    .setBrowsable(true)
                    .setOnClickListener(() -> getScreenManager()
                            .push(new ZeltaGisCarFeatureScreen(getCarContext(), f)));
            if (f.elementLabel != null && !f.elementLabel.isEmpty()) {
                row.addText(f.elementLabel);
            }
            list.addItem(row.build());
        }

        ActionStrip strip = new ActionStrip.Builder()
                .addAction(projectsAction())
                .addAction(markAction())
                .addAction(settingsAction())
                .build();

        return new PlaceListMapTemplate.Builder()
                .setTitle(project.name)
                .setItemList(list.build())
                .setActionStrip(strip)
                .setCurrentLocationEnabled(CarLocationProvider.hasPermission(getCarContext()))
                .build();
    }

}
