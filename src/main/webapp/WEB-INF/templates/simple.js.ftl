window.pages = window.pages || {};
window.pages['${pageNameClean?js_string}'] = { instance: '${instance?js_string}', cube: '${view.cube?js_string}', view: '${(view.name!)?js_string}', elements: '${(dimensions!)?js_string}' };
