package com.me.bmp.server.api.common.controller;

/** The base of the module's API controllers. */
public class BaseController {
}
