package com.quavirix.hudservice;

parcelable CameraResolution;
