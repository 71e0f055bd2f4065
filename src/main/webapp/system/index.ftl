<!DOCTYPE html>
<html lang="${settings.locale}">
<head>
<meta charset="UTF-8">
<title>${settings.applicationName}</title>
</head>
<body>
<h1>${settings.applicationName}</h1>
<p>Version ${canvasVersion}</p>
<p>Theme ${settings.theme}, locale ${settings.locale}</p>
</body>
</html>
