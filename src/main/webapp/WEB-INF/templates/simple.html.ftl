<div class="page" id="${pageNameClean}">
<h1>${pageName}</h1>
<#list view.titles as axis>
<label>${axis.dimension} <select name="${axis.dimension}"><#list axis.elements![] as element><option value="${element.key}">${element.alias}</option></#list></select></label>
</#list>
<table data-instance="${instance}" data-cube="${view.cube}" data-elements="${dimensions!}">
<thead><tr><th></th><#list view.columns as axis><#list axis.elements![] as column><th>${column.alias}</th></#list></#list></tr></thead>
<tbody>
<#list view.rows as axis><#list axis.elements![] as row><tr><th>${row.alias}</th></tr>
</#list></#list>
</tbody>
</table>
</div>
