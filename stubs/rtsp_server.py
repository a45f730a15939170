#!/usr/bin/python3
# Stand-in for an RTSP camera, used by the tests: GStreamer's RTSP server (Debian's packages)
# serves a live 320x240 H.264 stream at rtsp://127.0.0.1:PORT/test, over TCP and UDP.
# Usage: rtsp_server.py PORT [USER PASSWORD]; port 0 picks a free port; prints the port it serves on.
import sys
import gi
gi.require_version('Gst', '1.0')
gi.require_version('GstRtspServer', '1.0')
from gi.repository import GLib, Gst, GstRtspServer

Gst.init(None)
server = GstRtspServer.RTSPServer()
server.set_address('127.0.0.1')
server.set_service(sys.argv[1] if len(sys.argv) > 1 else '0')
factory = GstRtspServer.RTSPMediaFactory()
factory.set_launch('( videotestsrc is-live=true ! video/x-raw,width=320,height=240,framerate=25/1'
                   ' ! x264enc tune=zerolatency key-int-max=25 ! rtph264pay name=pay0 pt=96 )')
if len(sys.argv) > 3:
    auth = GstRtspServer.RTSPAuth()
    token = GstRtspServer.RTSPToken()
    token.set_string(GstRtspServer.RTSP_TOKEN_MEDIA_FACTORY_ROLE, 'user')
    auth.add_basic(GstRtspServer.RTSPAuth.make_basic(sys.argv[2], sys.argv[3]), token)
    server.set_auth(auth)
    permissions = GstRtspServer.RTSPPermissions()
    for permission in (GstRtspServer.RTSP_PERM_MEDIA_FACTORY_ACCESS,
                       GstRtspServer.RTSP_PERM_MEDIA_FACTORY_CONSTRUCT):
        permissions.add_permission_for_role('user', permission, True)
    factory.set_permissions(permissions)
server.get_mount_points().add_factory('/test', factory)
if server.attach(None) == 0:
    sys.exit('rtsp_server: cannot listen on port ' + server.get_service())
print(server.get_bound_port(), flush=True)
GLib.MainLoop().run()
