package com.quavirix.hudservice;

parcelable ByteFrame;
