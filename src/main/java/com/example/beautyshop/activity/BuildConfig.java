package com.example.beautyshop.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
