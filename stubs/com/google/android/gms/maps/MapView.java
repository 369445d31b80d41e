// Stand-in for Google Maps' MapView (play-services-maps is not served here). A plain renderer: a
// light background with each marker's icon and title placed around the camera target (flat
// projection, 256 px per world width at zoom 0, as map tiles are). There are no tiles to load, so
// the lifecycle calls have nothing to do; getMapAsync delivers the view's map on the main thread.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {

    private final GoogleMap mMap = new GoogleMap(this);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(232, 230, 225));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CameraPosition camera = mMap.getCameraPosition();
        float density = getResources().getDisplayMetrics().density;
        double pxPerDegree = 256 * Math.pow(2, camera.zoom) / 360 * density;
        for (Marker marker : mMap.mMarkers) {
            float x = (float) (getWidth() / 2 + (marker.getPosition().longitude - camera.target.longitude) * pxPerDegree);
            float y = (float) (getHeight() / 2 - (marker.getPosition().latitude - camera.target.latitude) * pxPerDegree);
            Drawable icon = marker.mIcon == null ? null : ContextCompat.getDrawable(getContext(), marker.mIcon.mResId);
            if (icon != null) {
                int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) (24 * density);
                int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : (int) (24 * density);
                icon.setBounds((int) x - w / 2, (int) y - h, (int) x + w / 2, (int) y);
                icon.draw(canvas);
            }
            if (marker.getTitle() != null) {
                canvas.drawText(marker.getTitle(), x, y + mTextPaint.getTextSize(), mTextPaint);
            }
        }
    }
}
