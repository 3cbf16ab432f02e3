package com.quavirix.hudservice;

parcelable ImageFrame;
