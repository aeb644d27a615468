package com.bravitra.jamssoft.jmusic;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.support.annotation.Keep;
import android.view.SurfaceHolder;

/**
 * Live wallpaper drawn by CJMusicWallPaperRenderer. The renderer is built from
 * MyApplication.mNativeServiceContextPtr, so this service belongs in the player process.
 */
@Keep
public class CMyWallPaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new GLEngine();
	}

	class GLEngine extends Engine {
		/**
		 * A GLSurfaceView that renders into the wallpaper's surface instead of its own.
		 */
		class WallpaperGLSurfaceView extends GLSurfaceView {
			WallpaperGLSurfaceView(Context context) {
				super(context);
			}

			@Override
			public SurfaceHolder getHolder() {
				return getSurfaceHolder();
			}

			void onDestroy() {
				super.onDetachedFromWindow();
			}
		}

		private WallpaperGLSurfaceView glView;
		private CJMusicWallPaperRenderer renderer;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			glView = new WallpaperGLSurfaceView(CMyWallPaperService.this);
			glView.setEGLContextClientVersion(2);
			renderer = new CJMusicWallPaperRenderer(CMyWallPaperService.this);
			glView.setRenderer(renderer);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (visible)
				glView.onResume();
			else
				glView.onPause();
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			renderer.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
		}

		@Override
		public void onDestroy() {
			glView.onDestroy();
			super.onDestroy();
		}
	}
}
