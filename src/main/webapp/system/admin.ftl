<!DOCTYPE html>
<html lang="${settings.locale}">
<head>
<meta charset="UTF-8">
<title>${settings.applicationName} administration</title>
</head>
<body>
<h1>${settings.applicationName} administration</h1>
<p>Version ${canvasVersion}</p>
<p>Theme ${settings.adminTheme}, editor theme ${settings.editorTheme}</p>
</body>
</html>
