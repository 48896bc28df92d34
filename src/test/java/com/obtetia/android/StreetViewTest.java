/*
 * Checks the two ways into Street View. The map screen's menu item first requires a selected
 * vehicle, then launches an ACTION_VIEW intent at that vehicle's position and records a user
 * event. StreetViewActivity's panorama must open at the same point. Both tests wait on an
 * asynchronous map or panorama callback before asserting.
 */
package com.obtetia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obtetia.android.activities.MapsActivity;
import com.obtetia.android.activities.StreetViewActivity;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.eventosUsuario;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Street View from the map's menu and the Street View screen. */
public class StreetViewTest extends AppTestBase {

    @Test
    public void mapMenuOpensStreetViewOnlyForTheSelectedVehicle() throws Exception {
        logIn("demo", "demo123", false);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // A one-element array, because a lambda can only capture effectively final locals;
        // waitUntil then polls until the callback has filled it and all three vehicle markers are
        // on the map.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitUntil(() -> map[0] != null && map[0].getMarkers().size() == 3);

        // Before any marker tap no vehicle is selected, so the menu item only shows this error
        // dialog and starts nothing.
        shadowOf(maps).clickMenuItem(R.id.menu_StreetView);
        assertEquals("Você não selecionou nenhum veículo, selecione algum veículo primeiro.",
                ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        assertNull(shadowOf(maps).getNextStartedActivity());

        // The user taps the truck's marker, then the menu item.
        Marker truck = map[0].getMarkers().stream().filter(m -> m.getTitle().equals("CAM7F89")).findFirst().get();
        // Calling the registered marker-click listener directly is how the tap is simulated; it
        // selects CAM7F89 for the menu item that follows.
        map[0].getOnMarkerClickListener().onMarkerClick(truck);
        shadowOf(maps).clickMenuItem(R.id.menu_StreetView);

        Intent street = shadowOf(maps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, street.getAction());
        // cbll holds the vehicle's latitude and longitude, the point the panorama test also
        // expects. getPackage pins the intent to the Google Maps app.
        assertEquals("google.streetview:cbll=-23.532905,-46.639041&cbp=0,30,0,0,-15", street.getDataString());
        assertEquals("com.google.android.apps.maps", street.getPackage());
        // Scans every stored event for this exact name, including the double space after the
        // colon.
        boolean stored = false;
        for (Object e : new AbstractTable(app).ListAll(new eventosUsuario()))
            stored |= ((eventosUsuario) e).nome.equals("Acessou o streetview para o veículo:  CAM7F89");
        assertTrue(stored);
    }

    @Test
    public void streetViewScreenShowsThePanoramaAtTheSelectedVehicle() throws Exception {
        logIn("demo", "demo123", false);
        select("CAM7F89");
        StreetViewActivity screen = Robolectric.buildActivity(StreetViewActivity.class).setup().get();
        StreetViewPanorama[] panorama = new StreetViewPanorama[1];
        ((StreetViewPanoramaView) screen.findViewById(R.id.steet_view_panorama)).getStreetViewPanoramaAsync(p -> panorama[0] = p);
        waitUntil(() -> panorama[0] != null);

        // The panorama must sit at the same point as the Street View intent in the menu test.
        assertEquals(new LatLng(-23.532905, -46.639041), panorama[0].getPosition());
        assertEquals(300, panorama[0].getRadius());
    }
}
