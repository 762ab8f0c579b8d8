This APK was merged from a base APK and its split APKs (antisplit) by an on-device APK editor.
