#!/usr/bin/env bash
# Starts the camera stand-in with the given options (--level N, --ready true|false,
# --angle DEGREES, JPEG files; by default the sample frame), runs the app under Robolectric for
# APP_SECONDS seconds, then stops the camera.
set -u
cd "$(dirname "$0")/.."
java stubs/device/CameraDevice.java "$@" &
camera=$!
trap 'kill $camera 2>/dev/null' EXIT
mvn -B -q test -Dtest=AppRun -Dapp.seconds="${APP_SECONDS:-4}"
