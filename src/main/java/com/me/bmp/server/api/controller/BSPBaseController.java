package com.me.bmp.server.api.controller;

/** The base of the module's REST controllers. */
public class BSPBaseController {
}
