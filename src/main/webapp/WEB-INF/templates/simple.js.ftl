window.pages = window.pages || {};
window.pages['${pageNameClean}'] = { instance: '${instance}', cube: '${view.cube}', view: '${view.name!}', elements: '${dimensions}' };
